/* Stand-in for Firestore, which is not served (see FirebaseFirestore). */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DocumentReference {
    private final String collection;
    private final String id;

    DocumentReference(String collection, String id) {
        this.collection = collection;
        this.id = id;
    }

    /** Reads the document once and calls the listener back on the main thread, unless removed first. */
    public ListenerRegistration addSnapshotListener(final EventListener<DocumentSnapshot> listener) {
        DocumentSnapshot snapshot = null;
        FirebaseFirestoreException error = null;
        try {
            String file = System.getProperty(FirebaseFirestore.DATA_FILE);
            // The file is read here, on the caller's thread at registration, and never again.
            // Firestore loads in the background and calls the listener again on each later change.
            JSONObject root = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            JSONObject documents = root.optJSONObject(collection);
            snapshot = new DocumentSnapshot(documents == null ? null : documents.optJSONObject(id));
        } catch (Exception e) {
            error = new FirebaseFirestoreException("Cannot read " + collection + "/" + id, e);
        }
        final DocumentSnapshot value = snapshot;
        final FirebaseFirestoreException exception = error;
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable event = new Runnable() {
            @Override
            public void run() {
                listener.onEvent(value, exception);
            }
        };
        handler.post(event);
        return new ListenerRegistration() {
            @Override
            public void remove() {
                handler.removeCallbacks(event);
            }
        };
    }
}
