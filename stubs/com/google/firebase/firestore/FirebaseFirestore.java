/* Stand-in for Firestore, which is not served: reads documents from the JSON file that the system property
 * firestore.file names, as {"collection": {"document": {"field": value}}}. */
package com.google.firebase.firestore;

public class FirebaseFirestore {
    public static final String DATA_FILE = "firestore.file";
    private static final FirebaseFirestore instance = new FirebaseFirestore();

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    /** Settings have no effect on this stand-in. */
    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
    }

    /**
     * There is no path check here, unlike Firestore, which throws on a null collection path.
     */
    public CollectionReference collection(String path) {
        return new CollectionReference(path);
    }
}
