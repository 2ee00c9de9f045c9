package callbacks

/** The expanded candidate panel's hold on the keyboard container that owns it ([target]). */
class ActivityListener(@JvmField val target: Any)
