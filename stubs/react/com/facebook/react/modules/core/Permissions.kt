/* Stand-ins for React Native's PermissionAwareActivity and PermissionListener. */
package com.facebook.react.modules.core

interface PermissionAwareActivity {
  fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener?)
}

fun interface PermissionListener {
  /** Returns true when the result was handled and the listener can be dropped. */
  fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean
}
