/*
 * Describes a jump to another app, built from a package name and a uri through chained setters.
 * checkTransfer is the pre-check and returns 0 or an error code. transfer builds the Intent,
 * resolves it and starts the activity, and returns 0 on success or 1215 on any failure.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import cn.jiguang.ads.base.log.Logger;

public class DeepLinkTransferInfo extends TransferOperation {
    public String packageName;
    public String uri;

    public DeepLinkTransferInfo setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public DeepLinkTransferInfo setUri(String uri) {
        this.uri = uri;
        return this;
    }

    @Override
    public String toString() {
        return "\n{" +
                "\n  type=" + type +
                ",\n  uri=" + uri +
                ",\n  packageName=" + packageName +
                "\n}";
    }

    /**
     * Returns 0 when a transfer can be tried. It returns 1801 for an empty uri or package name,
     * and 1208 when SystemUtil reports the app or URL cannot be opened.
     */
    public int checkTransfer(Context context) {
        // check uri
        if (TextUtils.isEmpty(uri)) {
            Logger.w("TransferInfoDeepLink", "can't transfer, because uri is empty");
            return 1801;
        }

        if (TextUtils.isEmpty(packageName)) {
            Logger.w("TransferInfoDeepLink", "can't transfer, because packageName is empty");
            return 1801;
        }

        boolean enabled = SystemUtil.isAppOrUrlOpenable(context, packageName, uri);
        if (!enabled) {
            Logger.w("TransferInfoDeepLink", "can't transfer, because package not install, packageName: " + packageName);
            return 1208;
        }
        return 0;
    }

    public int transfer(Context context) {
        try {
            Intent intent;
            // A uri in Android intent-URI form is parsed whole, so the extras and target it
            // encodes are kept; any other uri becomes a plain ACTION_VIEW on the parsed uri.
            if (uri.startsWith("#Intent") || uri.startsWith("intent:#Intent")) {
                intent = Intent.parseUri(uri, 0);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            }

            // Pinning the package keeps the jump inside the named app rather than any handler of
            // the uri. setFlags replaces any flags parsed from the uri, and NEW_TASK lets a
            // non-Activity context start the activity.
            intent.setPackage(packageName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // When no activity in that package matches, the method returns 1215 before
            // startActivity is called.
            ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
            if (resolveInfo == null) {
                Logger.w("TransferInfoDeepLink", "can't transfer, because resolveInfo is null");
                return 1215;
            }

            // The infoProvider extra is added only when the host app's own package equals this
            // fixed name.
            if ("com.example.partnerapp".equals(context.getPackageName())) {
                intent.putExtra("infoProvider", "JPush");
            }
            context.startActivity(intent);
            return 0;
        } catch (Throwable e) {
            Logger.w("TransferInfoDeepLink", "transfer failed " + e.getMessage());
            return 1215;
        }

    }
}
