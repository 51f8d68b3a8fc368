/*
 * Checks resource wiring and launch routing under Robolectric. One test looks up every R field by
 * name in the loaded resources and requires the two ids to agree; the other launches MainActivity
 * first unpaired, then paired against a stub server.
 */
package com.mivovio.sms

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import paystub.PayServer

@RunWith(RobolectricTestRunner::class)
class ResourcesAndLaunchTest {
    private var server: PayServer? = null

    @After fun stop() { server?.stop() }

    /** Every resource the compiled table holds carries the id that R.java gives it. */
    @Test fun compiledIdsMatchRJava() {
        val res = TestEnv.app.resources
        var checked = 0
        for (type in R::class.java.declaredClasses) for (field in type.declaredFields) {
            val id = res.getIdentifier(field.name, type.simpleName, TestEnv.app.packageName)
            // A name missing from the table gives 0 and is skipped, so only resources the table
            // holds are compared.
            if (id == 0) continue
            assertEquals("${type.simpleName}/${field.name}", field.getInt(null), id)
            checked++
        }
        // More than 300 matches are required, so a run that finds almost nothing cannot pass.
        assertTrue(checked > 300)
    }

    /** Unpaired opens setup; paired with the lock step answered opens the dashboard. */
    @Test fun launchRoutesBySetupState() {
        // Unpaired, MainActivity finishes at once and starts SetupActivity; once paired it stays
        // and fills the merchant name from the server.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(first.isFinishing)
        assertEquals(SetupActivity::class.java.name, shadowOf(first).nextStartedActivity.component?.className)

        server = TestEnv.server().also { TestEnv.pair(it) }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(!main.isFinishing)
        TestEnv.settle { main.findViewById<android.widget.TextView>(R.id.merchant_name).text.isNotEmpty() }
        assertEquals("Rahman Traders", main.findViewById<android.widget.TextView>(R.id.merchant_name).text.toString())
    }
}
