// Stand-in for Firebase's FirebaseOptions: holds the project settings given to the Builder.
package com.google.firebase;

public final class FirebaseOptions {
    public final String projectId, gcmSenderId, applicationId, apiKey;

    private FirebaseOptions(Builder builder) {
        projectId = builder.projectId;
        gcmSenderId = builder.gcmSenderId;
        applicationId = builder.applicationId;
        apiKey = builder.apiKey;
    }

    public static final class Builder {
        private String projectId, gcmSenderId, applicationId, apiKey;

        public Builder setProjectId(String value) { projectId = value; return this; }
        public Builder setGcmSenderId(String value) { gcmSenderId = value; return this; }
        public Builder setApplicationId(String value) { applicationId = value; return this; }
        public Builder setApiKey(String value) { apiKey = value; return this; }

        public FirebaseOptions build() {
            if (applicationId == null || applicationId.isEmpty() || apiKey == null || apiKey.isEmpty()) {
                throw new IllegalArgumentException("ApplicationId and ApiKey must be set");
            }
            return new FirebaseOptions(this);
        }
    }
}
