/*
 * Holds a fixed table of device vendors and picks the one that matches the running device. Each
 * vendor pairs display and instruction string resources with a restrictive flag and an ordered
 * list of candidate settings screens. forDevice joins the manufacturer and brand into one
 * lowercased string, maps the first keyword hit to a vendor id and looks that id up in ALL. It
 * returns GENERIC when that string is blank or no keyword matches. allVendorPackages flattens
 * every target in ALL into a sorted, de-duplicated list of package names. All entries are
 * read-only values built once when the object is first used.
 */
package com.obletor.callertracker.oem

import android.os.Build
import com.obletor.callertracker.R
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * The vendor table.
 *
 * Explicit components are *candidates*, not promises; some vendors also carry
 * a categorical [OemTarget.action] as a fallback.
 */
internal object OemVendors {

    /**
     * Keyword hits on xiaomi, redmi or poco in forDevice all resolve to this entry. The second
     * target names only an action, so its isExplicit is false, while the other four name a class.
     */
    private val XIAOMI = OemVendor(
        id = "xiaomi",
        displayNameRes = R.string.oem_vendor_xiaomi,
        instructionsRes = R.string.oem_instructions_xiaomi,
        restrictive = true,
        targets = listOf(
            OemTarget(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity",
            ),
            OemTarget("com.miui.securitycenter", action = "miui.intent.action.OP_AUTO_START"),
            OemTarget(
                "com.miui.powerkeeper",
                "com.miui.powerkeeper.ui.HiddenAppsConfigActivity",
            ),
            OemTarget("com.miui.securitycenter", "com.miui.powercenter.PowerSettings"),
            OemTarget("com.miui.securitycenter", "com.miui.securityscan.MainActivity"),
        ),
    )

    // Shared by OPPO, Realme and OnePlus.
    private val COLOROS_TARGETS = listOf(
        OemTarget(
            "com.coloros.safecenter",
            "com.coloros.safecenter.permission.startup.StartupAppListActivity",
        ),
        OemTarget(
            "com.coloros.safecenter",
            "com.coloros.safecenter.startupapp.StartupAppListActivity",
        ),
        OemTarget(
            "com.coloros.phonemanager",
            "com.coloros.safecenter.startupapp.StartupAppListActivity",
        ),
        OemTarget("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
        OemTarget(
            "com.coloros.safecenter",
            "com.coloros.privacypermissionsentry.PermissionTopActivity",
        ),
        OemTarget(
            "com.coloros.oppoguardelf",
            "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity",
        ),
        OemTarget(
            "com.coloros.oppoguardelf",
            "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity",
        ),
    )

    /**
     * OPPO and Realme reuse the same list instance, so editing COLOROS_TARGETS changes both
     * vendors; they differ only in id and string resources.
     */
    private val OPPO = OemVendor(
        id = "oppo",
        displayNameRes = R.string.oem_vendor_oppo,
        instructionsRes = R.string.oem_instructions_oppo,
        restrictive = true,
        targets = COLOROS_TARGETS,
    )

    /**
     * forDevice checks realme before oppo, so a device reporting manufacturer OPPO and brand
     * realme gets this entry: the joined text "oppo realme" hits the realme branch first.
     */
    private val REALME = OemVendor(
        id = "realme",
        displayNameRes = R.string.oem_vendor_realme,
        instructionsRes = R.string.oem_instructions_realme,
        restrictive = true,
        targets = COLOROS_TARGETS,
    )

    /**
     * The plus operator builds a new list with the two OnePlus components ahead of all seven
     * ColorOS ones, nine targets in total, and leaves COLOROS_TARGETS itself unchanged.
     */
    private val ONEPLUS = OemVendor(
        id = "oneplus",
        displayNameRes = R.string.oem_vendor_oneplus,
        instructionsRes = R.string.oem_instructions_oneplus,
        restrictive = true,
        targets = listOf(
            OemTarget(
                "com.oneplus.security",
                "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity",
            ),
            OemTarget(
                "com.oneplus.security",
                "com.oneplus.security.chainlaunch.view.ChainLaunchAppListAty",
            ),
        ) + COLOROS_TARGETS,
    )

    /**
     * Targets alternate between the permissionmanager and iqoo.secure packages; forDevice sends
     * both the vivo and the iqoo keywords here.
     */
    private val VIVO = OemVendor(
        id = "vivo",
        displayNameRes = R.string.oem_vendor_vivo,
        instructionsRes = R.string.oem_instructions_vivo,
        restrictive = true,
        targets = listOf(
            OemTarget(
                "com.vivo.permissionmanager",
                "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
            ),
            OemTarget(
                "com.iqoo.secure",
                "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager",
            ),
            OemTarget(
                "com.iqoo.secure",
                "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
            ),
            OemTarget(
                "com.vivo.permissionmanager",
                "com.vivo.permissionmanager.activity.PurviewTabActivity",
            ),
            OemTarget("com.iqoo.secure", "com.iqoo.secure.safeguard.PurviewTabActivity"),
            OemTarget("com.iqoo.secure", "com.iqoo.secure.MainActivity"),
        ),
    )

    // Huawei and Honor share these screens; Honor's list is the same one
    // reversed, so it tries the Honor components first and falls back to Huawei's.
    private val HUAWEI_TARGETS = listOf(
        OemTarget(
            "com.huawei.systemmanager",
            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        ),
        OemTarget(
            "com.huawei.systemmanager",
            "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity",
        ),
        OemTarget(
            "com.huawei.systemmanager",
            "com.huawei.systemmanager.optimize.process.ProtectActivity",
        ),
        OemTarget(
            "com.hihonor.systemmanager",
            "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        ),
        OemTarget(
            "com.hihonor.systemmanager",
            "com.hihonor.systemmanager.optimize.process.ProtectActivity",
        ),
    )

    /**
     * Huawei keeps HUAWEI_TARGETS in written order, so its three systemmanager components come
     * before the two hihonor ones.
     */
    private val HUAWEI = OemVendor(
        id = "huawei",
        displayNameRes = R.string.oem_vendor_huawei,
        instructionsRes = R.string.oem_instructions_huawei,
        restrictive = true,
        targets = HUAWEI_TARGETS,
    )

    /**
     * Shares the Huawei instructions resource but has its own display name; reversed() returns a
     * new list, so HUAWEI_TARGETS keeps its original order for Huawei.
     */
    private val HONOR = OemVendor(
        id = "honor",
        displayNameRes = R.string.oem_vendor_honor,
        instructionsRes = R.string.oem_instructions_huawei,
        restrictive = true,
        targets = HUAWEI_TARGETS.reversed(),
    )

    /**
     * All five targets are explicit components spread over three package names; none carries an
     * action.
     */
    private val SAMSUNG = OemVendor(
        id = "samsung",
        displayNameRes = R.string.oem_vendor_samsung,
        instructionsRes = R.string.oem_instructions_samsung,
        restrictive = true,
        targets = listOf(
            OemTarget(
                "com.samsung.android.lool",
                "com.samsung.android.sm.battery.ui.BatteryActivity",
            ),
            OemTarget("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
            OemTarget(
                "com.samsung.android.lool",
                "com.samsung.android.sm.ui.cstyleboard.SmartManagerDashBoardActivity",
            ),
            OemTarget(
                "com.samsung.android.sm_cn",
                "com.samsung.android.sm.ui.ram.AutoRunActivity",
            ),
            OemTarget(
                "com.samsung.android.sm",
                "com.samsung.android.sm.ui.battery.BatteryActivity",
            ),
        ),
    )

    /**
     * The only action-only target comes last, after the three explicit mobilemanager components.
     */
    private val ASUS = OemVendor(
        id = "asus",
        displayNameRes = R.string.oem_vendor_asus,
        instructionsRes = R.string.oem_instructions_asus,
        restrictive = true,
        targets = listOf(
            OemTarget(
                "com.asus.mobilemanager",
                "com.asus.mobilemanager.autostart.AutoStartActivity",
            ),
            OemTarget("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"),
            OemTarget("com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity"),
            OemTarget("com.asus.mobilemanager", action = "com.asus.mobilemanager.action.SHOW_INTERFACE"),
        ),
    )

    /**
     * Reached from any of four keywords in forDevice, including the le_x and lemobile fragments.
     */
    private val LETV = OemVendor(
        id = "letv",
        displayNameRes = R.string.oem_vendor_letv,
        instructionsRes = R.string.oem_instructions_letv,
        restrictive = true,
        targets = listOf(
            OemTarget(
                "com.letv.android.letvsafe",
                "com.letv.android.letvsafe.AutobootManageActivity",
            ),
            OemTarget(
                "com.letv.android.letvsafe",
                "com.letv.android.letvsafe.BackgroundAppManageActivity",
            ),
        ),
    )

    /**
     * One of two entries marked non-restrictive, the other being GENERIC; its single target is
     * reached through the nokia or hmd keywords.
     */
    private val NOKIA = OemVendor(
        id = "nokia",
        displayNameRes = R.string.oem_vendor_nokia,
        instructionsRes = R.string.oem_instructions_nokia,
        restrictive = false,
        targets = listOf(
            OemTarget(
                "com.evenwell.powersaving.g3",
                "com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity",
            ),
        ),
    )

    /**
     * Two explicit components in com.meizu.safe, followed by an action-only target in the same
     * package.
     */
    private val MEIZU = OemVendor(
        id = "meizu",
        displayNameRes = R.string.oem_vendor_meizu,
        instructionsRes = R.string.oem_instructions_meizu,
        restrictive = true,
        targets = listOf(
            OemTarget("com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity"),
            OemTarget(
                "com.meizu.safe",
                "com.meizu.safe.permission.PermissionMainActivity",
            ),
            OemTarget("com.meizu.safe", action = "com.meizu.safe.security.SHOW_APPSEC"),
        ),
    )

    // Tecno, Infinix and itel devices.
    private val TRANSSION = OemVendor(
        id = "transsion",
        displayNameRes = R.string.oem_vendor_transsion,
        instructionsRes = R.string.oem_instructions_transsion,
        restrictive = true,
        targets = listOf(
            OemTarget(
                "com.transsion.phonemaster",
                "com.cyin.himgr.autostart.AutoStartActivity",
            ),
            OemTarget(
                "com.transsion.phonemaster",
                "com.transsion.phonemaster.MainActivity",
            ),
            OemTarget("com.rlk.mtkpowersave", "com.rlk.mtkpowersave.MainActivity"),
        ),
    )

    /**
     * The only vendor value visible outside the object. It has no targets and is not in ALL, so it
     * adds nothing to allVendorPackages, and forDevice returns it only through its fallback paths.
     */
    val GENERIC = OemVendor(
        id = "generic",
        displayNameRes = R.string.oem_vendor_generic,
        instructionsRes = R.string.oem_instructions_generic,
        restrictive = false,
        targets = emptyList(),
    )

    /**
     * The lookup set for forDevice and the source for allVendorPackages. An entry left out of this
     * list can never be returned by id, even if the when block produces its id.
     */
    private val ALL = listOf(
        XIAOMI, OPPO, REALME, ONEPLUS, VIVO, HUAWEI, HONOR,
        SAMSUNG, ASUS, LETV, NOKIA, MEIZU, TRANSSION,
    )

    /**
     * Matches vendor keywords against the lowercased manufacturer and brand;
     * falls back to [GENERIC] when nothing matches.
     */
    @JvmStatic
    @JvmOverloads
    fun forDevice(
        manufacturer: String? = Build.MANUFACTURER,
        brand: String? = Build.BRAND,
    ): OemVendor {
        // A null manufacturer or brand becomes an empty string, and a space joins the two before
        // lowercasing, so manufacturer "HUAWEI" with brand "HONOR" gives "huawei honor".
        val haystack = buildString {
            append(manufacturer.orEmpty()).append(' ').append(brand.orEmpty())
        }.lowercase()

        // When both values are null or empty, the joining space is still there. isBlank treats
        // that lone space as blank, so this returns GENERIC.
        if (haystack.isBlank()) return GENERIC

        // Branches run top to bottom and the first hit wins, so their order sets priority. realme
        // and oneplus come before oppo, and honor comes before huawei. With "huawei honor" the
        // honor branch matches first and id becomes "honor".
        val id = when {
            haystack.containsAny("xiaomi", "redmi", "poco") -> "xiaomi"
            haystack.containsAny("realme") -> "realme"
            haystack.containsAny("oneplus", "one plus") -> "oneplus"
            haystack.containsAny("oppo") -> "oppo"
            haystack.containsAny("vivo", "iqoo") -> "vivo"
            haystack.containsAny("honor") -> "honor"
            haystack.containsAny("huawei") -> "huawei"
            haystack.containsAny("samsung") -> "samsung"
            haystack.containsAny("asus") -> "asus"
            haystack.containsAny("letv", "leeco", "le_x", "lemobile") -> "letv"
            haystack.containsAny("nokia", "hmd") -> "nokia"
            haystack.containsAny("meizu") -> "meizu"
            // Falling past this last keyword group reaches the else branch, which returns GENERIC
            // from forDevice directly instead of assigning id.
            haystack.containsAny("tecno", "infinix", "itel", "transsion") -> "transsion"
            else -> return GENERIC
        }
        // Every id the when block can produce has a matching entry in ALL, so the GENERIC fallback
        // here applies only if the keyword branches and the table fall out of step.
        return ALL.firstOrNull { it.id == id } ?: GENERIC
    }

    /** Every package named by any vendor, distinct and sorted. */
    @JvmStatic
    fun allVendorPackages(): List<String> =
        ALL.flatMap { it.targets.map { target -> target.packageName } }.distinct().sorted()

    /**
     * A plain substring test against each needle that stops at the first hit. A keyword matches
     * anywhere inside the joined text, and "one plus", with its space, can span the manufacturer
     * and brand parts.
     */
    private fun String.containsAny(vararg needles: String): Boolean =
        needles.any { contains(it) }
}
