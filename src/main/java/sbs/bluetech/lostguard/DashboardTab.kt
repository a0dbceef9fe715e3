/*
 * Defines the four dashboard tabs, each pairing a title string with its navigation icon resource.
 */
package sbs.bluetech.lostguard

internal enum class DashboardTab(val title: String, val iconRes: Int) {
    OVERVIEW("نمای کلی", R.drawable.ic_nav_home),
    TIMELINE("موقعیت", R.drawable.ic_nav_location),
    SETTINGS("تنظیمات", R.drawable.ic_nav_settings),
    SUPPORT("پشتیبانی", R.drawable.ic_nav_support)
}
