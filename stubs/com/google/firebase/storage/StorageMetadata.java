// Stand-in for StorageMetadata of Cloud Storage for Firebase (com.google.firebase:firebase-storage),
// which no registry here serves: an upload's metadata, which the stand-in's files do not keep.
package com.google.firebase.storage;

public class StorageMetadata {

    public static class Builder {

        /**
         * The type is dropped, while the library keeps it for getContentType.
         */
        public Builder setContentType(String contentType) {
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata();
        }
    }
}
