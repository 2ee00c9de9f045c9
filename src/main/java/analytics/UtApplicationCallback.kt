package analytics

import com.ut.mini.IUTApplication

/** The app's handle given to the analytics SDK. */
class UtApplicationCallback : IUTApplication
