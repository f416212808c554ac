package fr.midezo.stopinconnu

/**
 * The home screen's tabs, in the order they are drawn; each carries the screen view tracked when
 * it is selected.
 */
enum class HomeTab(val label: String, val analyticsPath: String, val analyticsTitle: String) {
    /**
     * Each label is also the text the tests click to select the tab.
     */
    Settings("Paramètres", "/settings", "Paramètres"),
    Blocked("Appels bloqués", "/blocked", "Appels bloqués"),
    Contacts("Contacts", "/contacts", "Contacts")
}
