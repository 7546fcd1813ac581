/*
 * Binds a sparse array of launcher entries (apps, shortcuts, actions and folders) into
 * RecyclerView cells and makes each cell a drop target that launches its entry. Theme, icon size,
 * label position and icon pack are read from default shared preferences once, in the constructor,
 * and onCreateViewHolder applies them to every new cell. onBindViewHolder picks an icon source and
 * attaches an ItemDragListener carrying the entry's data. A drop runs that listener, which starts
 * the target, may call launchWhenOnHome to schedule a LaunchToastTask, and then hides the window
 * through mainService.instance.
 */
package app.launcher.actions;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Base64;
import android.util.SparseArray;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.midarix.zonelauncher.App;
import com.midarix.zonelauncher.MyAccessibilityService;
import com.midarix.zonelauncher.R;
import com.midarix.zonelauncher.activities.FloatingActivity;
import com.midarix.zonelauncher.mainService;
import com.bumptech.glide.Glide;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.net.URISyntaxException;
import java.util.List;

public class LaunchItemAdapter extends RecyclerView.Adapter {
    public LayoutInflater inflater;
    /**
     * Static, so every adapter shares one array and each constructor call replaces it for all
     * instances.
     */
    public static SparseArray<AppEntry> items;

    public boolean useIconPack;
    public String iconPack;
    public IconPack iconPackLoader;
    public SharedPreferences preferences;
    public PackageManager packageManager;
    /**
     * -1 makes getItemCount report items.size(); any other value is returned as the count as is,
     * e.g. 8 gives eight cells whatever the array holds.
     */
    public int itemLimit = -1;
    public boolean darkTheme;
    /**
     * Created without a looper argument, so it posts to the looper of the thread that built the
     * adapter.
     */
    public Handler handler = new Handler();

    /**
     * Both are read once in the constructor, so a changed preference only takes effect in a newly
     * built adapter.
     */
    public String iconSize;
    public String labelPosition;

    public LaunchItemAdapter(SparseArray<AppEntry> items_) {
        ContextThemeWrapper themedContext;
        // matches needs the whole string to equal "dark"; a missing preference yields "" and the
        // light theme.
        if (PreferenceManager.getDefaultSharedPreferences(App.appContext).getString("theme", "").matches("dark")) {
            themedContext = new ContextThemeWrapper(App.appContext, R.style.Dark_AppTheme);
            darkTheme = true;
        } else {
            themedContext = new ContextThemeWrapper(App.appContext, R.style.AppTheme);
            darkTheme = false;
        }

         // Inflating from the themed wrapper makes every cell pick up the chosen app style.
         inflater = LayoutInflater.from(themedContext);

         preferences = PreferenceManager.getDefaultSharedPreferences(App.appContext);
        items = items_;
        packageManager = App.appContext.getPackageManager();
        iconSize = preferences.getString("icons_size", "");
        labelPosition = preferences.getString("label_position", "");

        iconPack = preferences.getString("iconsPackPreference", "");
        // An empty value or "system_default" turns icon packs off; any other value is handed to
        // IconPack as the pack name.
        if (iconPack.matches("") || iconPack.matches("system_default"))
            useIconPack = false;
        else {
            useIconPack = true;
            iconPackLoader = new IconPack();
            iconPackLoader.context = App.appContext;
            iconPackLoader.packName = iconPack;
        }



    }

    // Schedules a delayed task when the last foreground package seen by the accessibility service is the home screen
    public static void launchWhenOnHome(final LaunchItemAdapter adapter, final String component){
        // Without the accessibility service there is no record of the foreground package, so
        // nothing is scheduled.
        if (MyAccessibilityService.instance == null)
            return;
        String lastPackage = MyAccessibilityService.instance.lastPackage;

        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);

        // Resolves the current default home activity so its package can be compared with the last
        // package the service reported.
        ResolveInfo resolveInfo = adapter.packageManager.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
        String currentHomePackage = resolveInfo.activityInfo.packageName;
        if (lastPackage.matches(currentHomePackage)) {
            // The LaunchToastTask runs 500 ms later on the adapter's handler.
            adapter.handler.postDelayed(new LaunchToastTask(adapter, component),500);
        }

    }

    /**
     * One listener per bound cell; it keeps the entry's data as it was at bind time.
     */
    public class ItemDragListener implements View.OnDragListener {
        public ItemViewHolder holder;
        public String component, type, extraData;

        public ItemDragListener(ItemViewHolder holder, String component, String extraData, String type, String label) {
            this.holder = holder;
            this.component = component;
            this.type = type;
            this.extraData = extraData;
        }

        @Override
        public boolean onDrag(View v, DragEvent event) {
            switch (event.getAction()) {
                // A drop resets the hover scale, vibrates for 20 ms unless
                // shortcut_launch_vibration is off (it defaults to on), and launches only when the
                // component is non-empty and a drag is in progress.
                case DragEvent.ACTION_DROP:
                    v.setScaleX(1.f);
                    v.setScaleY(1.f);
                    v.invalidate();
                    if (preferences.getBoolean("shortcut_launch_vibration", true)) {
                        Vibrator vibrator = (Vibrator) App.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                        if (vibrator != null) {
                            vibrator.vibrate(20);
                        }
                    }
                    if (!component.matches("") && mainService.instance.dragInProgress) {
                        // For apps, component is the package and extraData the activity, giving an
                        // explicit launcher intent sent through a one-shot PendingIntent.
                        if (type.matches("app")) {
                            Intent intent = new Intent();
                            intent.setComponent(new ComponentName(component, extraData));
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.setAction(Intent.ACTION_MAIN);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            PendingIntent pendingIntent =
                                    PendingIntent.getActivity(App.appContext, 12345678, intent, PendingIntent.FLAG_ONE_SHOT);
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }
                            // The flag is written only while still true, so the first app launch
                            // clears it once.
                            if (App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("first_app_not_tested", true))
                                App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("first_app_not_tested", false).apply();
                            launchWhenOnHome(LaunchItemAdapter.this,component);
                        } else if (type.matches("shortcut")) {
                            try {
                                // For shortcuts, component holds an intent URI; a malformed one is
                                // caught and printed, and nothing starts.
                                Intent shortcutIntent = Intent.parseUri(component, 0);
                                // Actions whose name contains "call" in any case, such as
                                // android.intent.action.CALL, need CALL_PHONE, so the send happens
                                // only in the grant callback, after check() completes.
                                if (shortcutIntent.getAction() != null && shortcutIntent.getAction().toLowerCase().contains("call")) {
                                    TedPermission.Builder permissionRequest = TedPermission.with(App.appContext);
                                    permissionRequest.setPermissions(Manifest.permission.CALL_PHONE);
                                    permissionRequest.setPermissionListener(new PermissionListener() {
                                        @Override
                                        public void onPermissionDenied(List<String> deniedPermissions) {
                                            Toast.makeText(App.appContext, "Permisssion denied", Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void onPermissionGranted() {
                                            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            PendingIntent contentIntent = PendingIntent.getActivity(App.appContext, 0, shortcutIntent, 0);
                                            try {
                                                contentIntent.send();
                                                // Called only after a successful send; a cancelled
                                                // intent skips it.
                                                launchWhenOnHome(LaunchItemAdapter.this,component);
                                            } catch (PendingIntent.CanceledException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    permissionRequest.check();

                                } else {
                                    // setFlags replaces any flags parsed from the URI, and this
                                    // branch never calls launchWhenOnHome.
                                    shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    shortcutIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    App.appContext.startActivity(shortcutIntent);
                                }
                            } catch (URISyntaxException e) {
                                e.printStackTrace();
                            }
                        } else if (type.matches("action") && component.matches("folder")) {
                            // A folder item opens its apps; extraData holds its item id.
                            Intent folderIntent = new Intent(App.appContext, FloatingActivity.class);
                            // FloatingActivity reads the id from the "folder_id" extra.
                            folderIntent.putExtra("folder_id", extraData);
                            folderIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            App.appContext.startActivity(folderIntent);
                        } else if (type.matches("action")) {
                            ShortcutActions.performAction(component, App.appContext);
                        }
                    }
                    // Runs on every drop, including drops that launched nothing.
                    mainService.instance.hideWindow();
                    break;
                // Hover vibration defaults to off; when on, it lasts 15 ms, using VibrationEffect
                // on API 26 and later and the plain duration call below that.
                case DragEvent.ACTION_DRAG_ENTERED:
                    if (mainService.instance != null) {
                        mainService.instance.dragActive = true;
                    }
                    if (preferences.getBoolean("shortcut_hover_vibration", false)) {
                        Vibrator vibrator = (Vibrator) App.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && vibrator!=null) {
                                vibrator.vibrate(VibrationEffect.createOneShot(15, VibrationEffect.DEFAULT_AMPLITUDE));
                            }
                        else{
                                if (vibrator != null)
                                {
                                    vibrator.vibrate(15);
                                }
                            }
                    }
                    // Cells grow to 1.3 while hovered; the exit and drop cases restore 1.0.
                    v.setScaleX(1.3f);
                    v.setScaleY(1.3f);
                    v.invalidate();
                    // contains covers both auto_hide_above and auto_hide_below, so the label shows
                    // only while the drag is over the cell.
                    if (labelPosition.contains("auto_hide"))
                        holder.appName.setVisibility(View.VISIBLE);
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    v.setScaleX(1.f);
                    v.setScaleY(1.f);
                    v.invalidate();
                    if (labelPosition.contains("auto_hide"))
                        holder.appName.setVisibility(View.INVISIBLE);
                    break;
            }
            // Returning true, including for ACTION_DRAG_STARTED, keeps this view receiving the
            // rest of the drag's events.
            return true;
        }
    }

    /**
     * Holds the views of one recyclerview_item cell, looked up once when the cell is created.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout container;
        public ImageView appIcon, actionIcon;
        public TextView appName;

        public ItemViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            appIcon = itemView.findViewById(R.id.appIcon);
            actionIcon = itemView.findViewById(R.id.actionIcon);
            appName = itemView.findViewById(R.id.appName);

                }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder_, int position) {

        // The cast holds because onCreateViewHolder always returns an ItemViewHolder.
        final ItemViewHolder holder = ((ItemViewHolder) holder_);

        String component = "", type = "", label = "", icon_base64 = "";
        String activityName = "";

        // position is used as the sparse-array key; a missing key returns null and leaves every
        // field as an empty string.
        if (items.size() > 0 && items.get(position) != null) {
            component = items.get(position).name;
            activityName = items.get(position).activity;
            type = items.get(position).type;
            label = items.get(position).label;
            icon_base64 = items.get(position).icon;
        }

        boolean embeddedIcon = false;

        // A non-empty embedded icon takes priority over the icon pack and the package manager.
        if (icon_base64 != null && !icon_base64.matches(""))
            embeddedIcon = true;

        Intent intent = new Intent();
        ActivityInfo appInfo = null;


        // A null package or activity skips resolution and leaves appInfo null; resolveActivityInfo
        // also returns null when no installed activity matches.
        if (component != null && activityName != null) {

            intent.setComponent(new ComponentName(component, activityName));
            appInfo = intent.resolveActivityInfo(packageManager, intent.getFlags());
        }

        // Actions without their own icon show a glyph over a circle. Defaults are black on white
        // for the dark theme and white with the dark color for the light theme, and
        // action_bg_color and action_icon_color override them.
        if (type.matches("action")) {
            if (!embeddedIcon) {
                holder.actionIcon.setVisibility(View.VISIBLE);
                int color_bg, color_icon;
                if (darkTheme) {
                    color_bg = Color.parseColor("#000000");
                    color_icon = Color.parseColor("#ffffff");
                } else {
                    color_bg = Color.parseColor("#ffffff");
                    color_icon = App.appContext.getResources().getColor(R.color.dark);
                }
                color_bg = preferences.getInt("action_bg_color", color_bg);
                color_icon = preferences.getInt("action_icon_color", color_icon);
                holder.appIcon.setColorFilter(color_bg, PorterDuff.Mode.MULTIPLY);
                holder.actionIcon.setColorFilter(color_icon, PorterDuff.Mode.MULTIPLY);
                Glide.with(App.appContext).load(R.drawable.circle).into(holder.appIcon);
                Glide.with(App.appContext).load(ShortcutActions.getActionIcon(component)).into(holder.actionIcon);
                holder.actionIcon.setVisibility(View.VISIBLE);
            } else {
                // Filters are cleared so a recycled cell that last showed a tinted action does not
                // tint the embedded bitmap.
                holder.actionIcon.setVisibility(View.GONE);
                holder.appIcon.setColorFilter(null);
                holder.actionIcon.setColorFilter(null);
            }

        } else {
            // Non-action cells reset the glyph and tint that a recycled action cell may still
            // carry.
            holder.actionIcon.setVisibility(View.GONE);
            holder.appIcon.setColorFilter(null);
        }

        if (embeddedIcon) {
            // decodeByteArray returns null for bytes that are not an image, and the cell then
            // shows no icon.
            byte[] decodedString = Base64.decode(icon_base64, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            holder.appIcon.setImageBitmap(decodedByte);

        } else if (null != appInfo && useIconPack && iconPackLoader.getIcon(component) != null) {
            // The icon pack is used only for a resolved activity with packs enabled and an icon
            // for that package.
            Glide.with(App.appContext)
                    .load(iconPackLoader.getIcon(component))
                    .placeholder(App.appContext.getResources().getDrawable(R.drawable.empty_totally))
                    .into(holder.appIcon);
        } else if (null == appInfo) {
            // For unresolved entries, actions get their glyph over the circle. Other entries get
            // the empty_totally block when hide_empty_blocks is on, otherwise the theme's empty
            // block.
            if (type.matches("action")) {
                holder.actionIcon.setImageDrawable(App.appContext.getResources().getDrawable(ShortcutActions.getActionIcon(component)));
                holder.appIcon.setImageDrawable(App.appContext.getResources().getDrawable(R.drawable.circle));
            } else if (preferences.getBoolean("hide_empty_blocks", false)) {
                holder.appIcon.setImageDrawable(App.appContext.getResources().getDrawable(R.drawable.empty_totally));
            } else {
                if (darkTheme) {
                    holder.appIcon.setImageDrawable(App.appContext.getResources().getDrawable(R.drawable.empty_dark));
                } else {
                    holder.appIcon.setImageDrawable(App.appContext.getResources().getDrawable(R.drawable.empty_light));
                }
            }
        } else {

            // A resolved app with no pack icon shows the activity's own icon, with empty_totally
            // as the placeholder while it loads.
            Glide.with(App.appContext).load(appInfo.loadIcon(packageManager))
                    .placeholder(App.appContext.getResources().getDrawable(R.drawable.empty_totally))
                    .into(holder.appIcon);
        }

        // Resolved apps pass their activity as extraData, shortcuts pass "", and actions pass the
        // item id that the folder branch reads. Any other entry gets no listener, so a recycled
        // cell stops launching.
        if (null != appInfo) {

            holder.appName.setText(items.get(position).label);
            holder.container.setOnDragListener(new ItemDragListener(holder, component, activityName, type, label));

        } else if (type.matches("shortcut")) {
            holder.container.setOnDragListener(new ItemDragListener(holder, component, "", type, label));
            holder.appName.setText(label);
        } else if (type.matches("action")) {
            holder.container.setOnDragListener(new ItemDragListener(holder, component, items.get(position).id, type, ""));
            // Action labels come from ShortcutActions, not from the stored label.
            holder.appName.setText(ShortcutActions.getActionLabel(component));
        } else {
            holder.container.setOnDragListener(null);
            holder.appName.setText("");
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself.
        View itemView = inflater.inflate(R.layout.recyclerview_item, parent, false);

        RelativeLayout.LayoutParams params;

        ItemViewHolder holder = new ItemViewHolder(itemView);

        // small_hand shrinks the icon to 90% only when columnMultiplier is 1, and the size switch
        // below scales the already shrunk params. For example, 100 px becomes 90 and then 72 for
        // "small" or 108 for "large".
        if (preferences.getBoolean("small_hand", false) && mainService.columnMultiplier==1) {
            params = (RelativeLayout.LayoutParams) holder.appIcon.getLayoutParams();
            params.width = (int) (params.width * 0.9);
            params.height = (int) (params.height * 0.9);
            holder.appIcon.setLayoutParams(params);
        } else {
            params = null;
        }

        // Any other value, including the empty default, keeps the layout's icon size.
        switch (iconSize){
            case "small":

                params = (RelativeLayout.LayoutParams) holder.appIcon.getLayoutParams();
                params.width = (int) (params.width * 0.8);
                params.height = (int) (params.height * 0.8);
                holder.appIcon.setLayoutParams(params);
                break;
            case "large":

                params = (RelativeLayout.LayoutParams) holder.appIcon.getLayoutParams();
                params.width = (int) (params.width * 1.2);
                params.height = (int) (params.height * 1.2);
                holder.appIcon.setLayoutParams(params);
                break;

        }

        // 0 means no stored color, and the layout's text color is kept.
        int label_color = preferences.getInt("icons_label_color",0);
        if (label_color != 0)
            holder.appName.setTextColor(label_color);
        switch (labelPosition){
            case "below":
                // Reuses the icon params if no size rule fetched them yet.
                if (params==null)
                    params = (RelativeLayout.LayoutParams) holder.appIcon.getLayoutParams();
                // The BELOW rule is removed from the icon, and the label gets full-width params
                // that place it under the icon.
                params.removeRule(RelativeLayout.BELOW);
                holder.appIcon.setLayoutParams(params);
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.BELOW, R.id.appIcon);
                holder.appName.setLayoutParams(params);
                break;

            case "auto_hide_above":

                // The label stays in its layout position, hidden until a drag hovers the cell.
                holder.appName.setVisibility(View.INVISIBLE);
                break;

            case "auto_hide_below":
                if (params==null)
                    params = (RelativeLayout.LayoutParams) holder.appIcon.getLayoutParams();
                params.removeRule(RelativeLayout.BELOW);
                holder.appIcon.setLayoutParams(params);
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.BELOW, R.id.appIcon);
                holder.appName.setLayoutParams(params);
                holder.appName.setVisibility(View.INVISIBLE);
                break;

            case "hide":
                // GONE takes the label out of the layout, and it never reappears because the hover
                // logic only checks auto_hide positions.
                holder.appName.setVisibility(View.GONE);
                break;

        }


        return holder;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Every recycle clears both Glide's memory cache and its bitmap pool, so icons scrolled
        // back into view load again.
        Glide.get(App.appContext).clearMemory();
        Glide.get(App.appContext).getBitmapPool().clearMemory();
    }

    @Override
    public int getItemCount() {
        // The -1 sentinel means no limit, so the count follows the shared array.
        if (itemLimit == -1)
            return items.size();
        else
            return itemLimit;
    }
}
