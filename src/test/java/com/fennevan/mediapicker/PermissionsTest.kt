/*
 * Checks the permission gate in front of the chooser. With nothing granted, getImage asks for
 * permissions, and answerPermissions replays the system's reply.
 */
package com.fennevan.mediapicker

import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PermissionsTest : PickerTestBase() {

    @Test
    fun anyRefusedPermissionCallsNoAccessOnly() {
        activity.getImage(listener = recorder)
        // The results follow the order of PERMISSIONS. One denial out of three is enough for
        // noAccess, and no picker is added.
        answerPermissions(PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_GRANTED)
        assertEquals(listOf("noAccess"), events)
        assertNull(picker())
    }

    @Test
    fun permissionsGrantedOnRequestOpenTheChooserFromAFragment() {
        // The fragment form asks through its activity, so the request is still found on the
        // activity's shadow.
        hostFragment().getImage(listener = recorder)
        answerPermissions(PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED)
        assertNotNull(picker())
        assertEquals(Intent.ACTION_CHOOSER, started()!!.action)
        assertTrue(events.isEmpty())
    }
}
