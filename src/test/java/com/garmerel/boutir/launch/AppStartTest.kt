/*
 * Checks that the app starts pointed at the test server, and that only after login App.me's server
 * parameters carry an access token belonging to the signed-in account.
 */
package com.garmerel.boutir.launch

import com.garmerel.boutir.app.App
import com.garmerel.boutir.testing.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class AppStartTest : AppTest() {

    @Test
    fun theAppStartsPointedAtTheBackendAndSendsTheTokenOnceLoggedIn() {
        assertTrue(RuntimeEnvironment.getApplication() is App)
        assertEquals(server.apiUrl(), App.SERVER)
        assertFalse(App.me.isLogined())
        assertFalse(App.me.serverParams().containsKey("access_token"))

        login()

        assertTrue(App.me.isLogined())
        // The token sent is looked up in the server's store and must belong to the signed-in
        // account, and the sign-in request must carry os=android.
        assertEquals("amy@example.com", server.store().accountForToken(App.me.serverParams()["access_token"]).email)
        assertEquals("android", server.lastRequest("sign_in").query("os"))
    }
}
