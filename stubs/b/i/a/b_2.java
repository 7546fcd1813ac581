package b.i.a;

import java.util.List;

/**
 * Stand-in for the permission library's listener (its own classes cannot be had): a() is called
 * when every requested permission is granted, a(denied) with the permissions that are not.
 */
public interface b_2 {
    void a();

    void a(List<String> deniedPermissions);
}
