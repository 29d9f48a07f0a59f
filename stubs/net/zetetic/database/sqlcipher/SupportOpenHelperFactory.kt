// Stand-in for net.zetetic's SupportOpenHelperFactory (sqlcipher-android 4.6.1), whose native library
// is built for devices only. It hands on to androidx.sqlite's framework helper, which Robolectric runs
// on its host SQLite; the passphrase is taken but not applied, so the file is not encrypted.
// For tests on the host only: the AAR's class of this name must not stand before it on the class path.
package net.zetetic.database.sqlcipher

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

class SupportOpenHelperFactory(@Suppress("unused") private val password: ByteArray) : SupportSQLiteOpenHelper.Factory {
    private val framework = FrameworkSQLiteOpenHelperFactory()

    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper =
        framework.create(configuration)
}
