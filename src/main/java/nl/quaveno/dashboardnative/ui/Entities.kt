/*
 * Collects the entity ids the dashboard reads, grouped by kind, and turns a map of entity id to
 * state text into a charger summary. fiveState reads the card in use and maps known cards to car
 * labels through FIVE_CARDS. It treats more than 100 W as charging, and only while charging does
 * it decide which car is plugged in; the result goes out as a FiveState.
 */
package nl.quaveno.dashboardnative.ui

internal const val WP: String = "sensor.f1255_6_r_pc_"

/** five-card-label -> auto-label. */
internal val FIVE_CARDS: Map<String, String> =
  mapOf("NL-LMS-210577-0" to "Volvo", "NL-LMS-209986-6" to "Volvo", "NL-TNM-G71442-0" to "Peugeot")

internal val SMOKE: List<String> =
  listOf("binary_sensor.smoke_schuurtje_smoke", "binary_sensor.cam_veranda_smoke_alarm_detected")

internal val CO: List<String> = listOf("binary_sensor.cam_veranda_co_alarm_detected")

internal val PERSON: List<String> =
  listOf("binary_sensor.cam_deurbel_person_detected", "binary_sensor.cam_veranda_person_detected")

internal val MOTION: List<String> =
  listOf(
    "binary_sensor.voordeur_motion",
    "binary_sensor.g4_veranda_motion",
    "binary_sensor.hue_outdoor_motion_sensor_1_motion",
    "binary_sensor.g4_doorbell_motion")

internal val PEOPLE: List<String> = listOf("person.piet_jansen", "person.sanne")

internal val LIGHTS: List<Pair<String, String>> =
  listOf(
    "light.buitenverlichting" to "Buitenverlichting",
    "light.voordeur" to "Voordeur",
    "light.veranda" to "Veranda",
    "light.achtertuin" to "Achtertuin",
    "light.hue_outdoor_wall_1" to "Buitendeur",
    "light.a60_gold" to "Buiten achter")

internal val CAMS: List<Pair<String, String>> =
  listOf(
    "camera.g4_doorbell_high" to "Voordeur",
    "camera.g4_veranda_high" to "Veranda",
    "camera.cam_schuurtje_high" to "Schuurtje")

/** 50Five ladepaal-state. */
internal fun fiveState(s: Map<String, String>): FiveState {
  val card = s["sensor.charger_card_in_use"]?.trim().orEmpty()
  // Blank, "unknown" and "unavailable" all mean no card, though card still keeps that raw text.
  val cardActive = card.isNotBlank() && card != "unknown" && card != "unavailable"
  val auto = FIVE_CARDS[card]
  // A null from fnum becomes 0, so a missing power reading never counts as charging.
  val powerW = fnum(s, "sensor.50five_vermogen") ?: 0f
  val charging = powerW > 100
  // Fallback order is the mapped car label, then the raw active card, then the input_select value,
  // then "--".
  val pas = auto ?: if (cardActive) card else (s["input_select.50five_actieve_auto"] ?: "--")
  var plugged: String? = null
  // At 80 W plugged stays null even with a known card in use.
  if (charging) {
    plugged = when {
      auto == "Volvo" -> {
        // A Volvo card only counts as the Volvo itself when the car reports charging and no granny charger is drawing power
        val gl = (fnum(s, "sensor.volvo_granny_lader_power") ?: 0f) > 50
        val vConn = s["sensor.volvo_v60_charging_connection_status"] == "connected"
        val vLad = s["sensor.volvo_v60_charging_status"] == "charging"
        // Connected at 600 W still counts when the status text is not "charging".
        val vPw = (fnum(s, "sensor.volvo_v60_charging_power") ?: 0f) > 500
        if (vConn && (vLad || vPw) && !gl) "Volvo" else "Gast (Volvo-pas)"
      }
      // An unknown active card reads as "Pas <card>"; with no active card, plugged stays null even
      // while charging.
      auto == null -> if (cardActive) "Pas $card" else null
      else -> auto
    }
  }
  return FiveState(card = card, pas = pas, powerW = powerW, charging = charging, plugged = plugged)
}
