/*
 * Gives tests in this package a short route to LicenseManager.tryImportLicense.
 */
package cn.miteria.survey;

import android.content.Context;

final class LicenseManagerAccess {
    static boolean tryImport(Context context) { return app.device.LicenseManager.tryImportLicense(context); }
}
