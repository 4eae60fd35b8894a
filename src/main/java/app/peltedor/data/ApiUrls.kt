package app.peltedor.data

import app.story.core.data.config.Constants

/**
 * Endpoints of the stories server, under the base address in Constants.
 */
internal object ApiUrls {
    object Endpoints {
        /**
         * Read on each access, so a later change of Constants.baseUrl applies here too.
         */
        val storyGroupsUrl: String
            get() = Constants.baseUrl + "stories/{token}"

        val trackingUrl: String
            get() = Constants.baseUrl + "track"
    }
}
