/* Stand-in for Firestore, which is not served (see FirebaseFirestore). It reads the file anew each time, so
 * persistence has no effect. */
package com.google.firebase.firestore;

public class FirebaseFirestoreSettings {
    public static class Builder {
        public Builder setPersistenceEnabled(boolean enabled) {
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings();
        }
    }
}
