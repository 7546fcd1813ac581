package b.i.a;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the permission library behind the b.i.a calls (its own classes cannot be had):
 * a(context) gives a request; its a() checks the permissions in b_4, reports granted at once when
 * all are held, and otherwise hands the request on to Dexter, which asks the user and reports
 * granted or the denied ones to the listener a_5. c holds the denial message callers give.
 */
public class e_2 {

    public static b_2 a(Context context) {
        return new b_2(context);
    }

    public static class b_2 {
        public final Context context;
        public String[] b_4 = new String[0];
        public b.i.a.b_2 a_5;
        public String c;

        public b_2(Context context) {
            this.context = context;
        }

        public void a() {
            List<String> missing = new ArrayList<>();
            for (String permission : b_4) {
                if (ContextCompat.checkSelfPermission(context, permission) != 0) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                a_5.a();
                return;
            }
            Dexter.withContext(context).withPermissions(missing).withListener(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    if (report.areAllPermissionsGranted()) {
                        a_5.a();
                    } else {
                        List<String> denied = new ArrayList<>();
                        for (PermissionDeniedResponse response : report.getDeniedPermissionResponses()) {
                            denied.add(response.getPermissionName());
                        }
                        a_5.a(denied);
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    token.continuePermissionRequest();
                }
            }).check();
        }
    }
}
