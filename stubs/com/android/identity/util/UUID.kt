// Stand-in for com.android.identity.util.UUID, which no registry here serves: randomUUID() only,
// handing on to java.util.UUID.
package com.android.identity.util

object UUID {
    fun randomUUID(): java.util.UUID = java.util.UUID.randomUUID()
}
