/*
 * Keeps a fixed list of named routes and turns one of them into an Intent for MainActivity.
 * Lookups match the exact key, so case and spacing matter. open returns false for an unknown key;
 * otherwise it starts the activity with the route's navigate_to extra and every given param as a
 * string extra, then returns true.
 */
package app.bridge.core

import android.content.Context
import android.content.Intent
import com.velriria.funaudio.cosyvoice.ui.MainActivity

/**
 * Native pages a web page may open (navigator.openPage, or <scheme>://navigate?page=<key>): each
 * opens the main screen, with its navigate_to deep link and the params it accepts.
 */
object NativeRouteTable {
  class Route(val name: String, val navigateTo: String?, val allowedParamKeys: Set<String>)

  /**
   * URL schemes treated as links to native routes.
   */
  val customSchemes = setOf("cosyvoice")

  private val routes = listOf(
    Route("home", null, emptySet()),
    Route("hotword_share", "hotword_share", emptySet()),
    Route("skill_style", "skill_style", setOf("unlock_style_id")),
  )

  fun findRoute(key: String): Route? = routes.firstOrNull { it.name == key }

  /**
   * Same result as findRoute.
   */
  fun find(key: String): Route? = findRoute(key)

  fun open(context: Context, key: String, params: Map<String, String>): Boolean {
    val route = findRoute(key) ?: return false
    val intent = Intent(context, MainActivity::class.java)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    // The home route has a null navigateTo, so no navigate_to extra is set for it.
    route.navigateTo?.let { intent.putExtra("navigate_to", it) }
    // Every entry becomes an extra as given; this method does not consult allowedParamKeys.
    params.forEach { (k, v) -> intent.putExtra(k, v) }
    context.startActivity(intent)
    return true
  }

  /**
   * The cast does not check element types, so callers must pass a map of strings.
   */
  @Suppress("UNCHECKED_CAST")
  fun openRoute(context: Context, key: String, params: Map<*, *>): Boolean = open(context, key, params as Map<String, String>)
}
