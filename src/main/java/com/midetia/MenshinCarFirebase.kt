package com.midetia

// Firebase project settings for car push. Empty keeps push unconfigured; README says how to fill
// them in from the project's google-services values.
const val FIREBASE_APP_ID = ""
const val FIREBASE_PROJECT_ID = ""
const val FIREBASE_GCM_SENDER_ID = ""
const val FIREBASE_API_KEY = ""
