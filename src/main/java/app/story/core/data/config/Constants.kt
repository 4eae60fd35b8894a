package app.story.core.data.config

object Constants {
    /**
     * Address of the stories server, ending in "/". The host app points it at its server.
     */
    @JvmStatic
    var baseUrl: String = "http://localhost:8080/"

    /**
     * Built from baseUrl on each read, so it follows a changed baseUrl.
     */
    val stRichText: String
        get() = "${baseUrl}html/{html}"
}
