/*
 * Lets the user edit one stored screen-edge trigger. onCreate reads the trigger's row from
 * triggers_table by the triggerNumber intent extra, fills a position spinner and a spinner of
 * target categories, and after 100 ms calls applyPosition(true) to lay the preview bar out from
 * the saved thickness, length and offset. Choosing a position calls applyPosition(false), which
 * resets the bar to default geometry on that edge; once layout has run, the position* helpers
 * place the handle views around the bar. save turns the bar's current size and place back into
 * ratios, writes them through updateTrigger and restarts the bound mainService, whose trigger
 * views stay hidden while it is bound.
 */
package com.midarix.zonelauncher;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import app.launcher.actions.TopHandleTouchListener;
import app.launcher.actions.BottomHandleTouchListener;
import app.launcher.actions.LeftHandleTouchListener;
import app.launcher.actions.RightHandleTouchListener;
import app.launcher.actions.TriggerOption;
import app.launcher.actions.DragTouchListener;
import app.launcher.actions.ZoneDatabase;
import app.launcher.actions.TriggerSlideListener;
import app.launcher.actions.TriggerResizeListener;
import app.launcher.actions.PanelDragListener;
import app.launcher.actions.AppEntry2;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Objects;

public class TriggerEditor extends BaseTriggerEditor {

    public ArrayAdapter<String> targetAdapter;
   /**
    * True for top or bottom and false for left or right; applyPosition sets it and save reads it
    * to choose which bar to measure.
    */
   public boolean horizontal;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; save calls its
     * onDestroy and onCreate, so save needs the connection to be up.
     */
    public mainService service;
    public ZoneDatabase dbHelper;
    /**
     * categories and categoryNames are filled together from the same cursor rows in onCreate, so
     * entry i of the target spinner is category i; save and the initial target selection both
     * depend on this.
     */
    public ArrayList<TriggerOption> categories;
    public ArrayList<String> categoryNames;
    /**
     * Parsed from the string extra "triggerNumber" in onCreate and again in onResume; it is the
     * trigger_id for both the query and the update.
     */
    public int triggerNumber;

    public RelativeLayout mainLayout;
    /**
     * Lower-case edge name; applyPosition overwrites it from the spinner, and save stores it
     * unchanged.
     */
    public String position="right";
    public ArrayAdapter<String> positionAdapter;
    public Spinner positionsSpinner;
    public Spinner targetsSpinner;
    public AppEntry2 triggerSettings;
    /**
     * Only the connection callbacks set it; onStop unbinds only while it is true.
     */
    public boolean serviceBound;


    /**
     * Moves the preview to the edge selected in positionsSpinner. With original false it uses
     * default geometry: 70 px thick, 35% of the screen side long and offset 32.5%, which centres
     * the bar because (1 − 0.35) / 2 = 0.325. For example, a top bar on a 1080 px wide screen is
     * 378 px wide at x 351. With original true, the saved triggerSettings values replace those
     * defaults.
     */
    public void applyPosition(boolean original) {
       // toLowerCase turns spinner labels such as "Bottom" into the keys the switch tests; a label
       // outside the four cases leaves the three flags unchanged.
       String selectedPosition = positionsSpinner.getSelectedItem().toString().toLowerCase();
       this.position=selectedPosition;

        switch (selectedPosition) {
            case "left":
                horizontal = false;
                atBottom = false;
                atRight = false;
                break;
            case "right":
                horizontal = false;
                atBottom = false;
                atRight = true;

                break;
            case "top":
                horizontal = true;
                atBottom = false;
                atRight = false;

                break;
            case "bottom":
                horizontal = true;
                atBottom = true;
                atRight = false;

                break;
        }

        // Both bars' params are read up front, but only the branch for the chosen orientation
        // changes its bar.
        RelativeLayout.LayoutParams verticalParams = (RelativeLayout.LayoutParams) triggerBar.getLayoutParams();
        RelativeLayout.LayoutParams horizontalParams = (RelativeLayout.LayoutParams) horizontalTriggerBar.getLayoutParams();

        float expandSize = 70.0f;
        // Only one bar and its handle set is shown at a time: this branch shows the horizontal bar
        // with its left and right handles and hides the vertical set, and the else branch does the
        // reverse.
        if (horizontal) {
           //set horizontal viewz visible

            horizontalSensitivityButton.setVisibility(View.VISIBLE);
            horizontalTriggerBar.setVisibility(View.VISIBLE);
            expandRight.setVisibility(View.VISIBLE);
            expandLeft.setVisibility(View.VISIBLE);
            triggerBar.setVisibility(View.GONE);
            sensitivityButton.setVisibility(View.GONE);
            expandDown.setVisibility(View.GONE);
            expandUp.setVisibility(View.GONE);

            //set horizontal trigger height and width
           int width = screenWidth;
            horizontalParams.height= (int) expandSize;
            horizontalParams.width=(int) (float) (width*0.35);
           //set horizontal trigger x position

            horizontalTriggerBar.setX(width*0.325f);


            // The saved fields are thickness in pixels, the length ratio and the offset ratio, as
            // onCreate fills them. Each must parse as a float or this throws.
            if (original) {
                expandSize =Float.parseFloat((triggerSettings.thickness));
                horizontalTriggerBar.getLayoutParams().height=(int)expandSize;
                float ratio = Float.parseFloat(triggerSettings.length);
                // Length and offset are fractions of the screen width; for example, 0.5 and 0.25
                // on a 1080 px screen give a 540 px bar at x 270.
                horizontalTriggerBar.getLayoutParams().width=(int) ((float) this.screenWidth*ratio);
                ratio = Float.parseFloat(triggerSettings.offset);
                horizontalTriggerBar.setX((float) this.screenWidth*ratio);


            }

            // Copied into a final local so the posted Runnable can read it; it holds the saved
            // thickness when original is true and 70 otherwise.
            final float finalExpandSize = expandSize;
            //set horizontal trigger y position
            horizontalTriggerBar.post(new Runnable() {
                @Override
                public void run() {

                    // Runs after the pending layout, so the sensitivity button's measured height
                    // is available. A bottom bar sits at screenHeight − thickness (for example
                    // 2000 − 70 = 1930) and a top bar at 0; the arrow handles are turned 90 or −90
                    // degrees to suit the edge.
                    if (atBottom) {
                        horizontalTriggerBar.setY(screenHeight - finalExpandSize);
                        expandRight.setRotation(90);
                        expandLeft.setRotation(90);
                        horizontalSensitivityButton.setY(screenHeight - finalExpandSize - horizontalSensitivityButton.getHeight());
                    } else {
                        horizontalTriggerBar.setY(0);
                        horizontalSensitivityButton.setY(finalExpandSize);
                        expandRight.setRotation(-90);
                        expandLeft.setRotation(-90);

                    }


                }
            });

            // Applying the params requests a new layout, so the width and height set above take
            // effect before the next posted Runnable reads them.
            horizontalTriggerBar.setLayoutParams(horizontalParams);

            // Posted after the Runnable that sets Y, so the handles are placed against the bar's
            // final X, Y and size.
            horizontalTriggerBar.post(new Runnable() {
                @Override
                public void run() {


                    positionExpandRight();
                    positionExpandLeft();
                    positionHorizontalSensitivity();

                }
            });
        } else {
             // The vertical defaults mirror the horizontal ones along the screen height; for
             // example, 2000 px gives a 700 px bar at y 650.
             int height = screenHeight;
            verticalParams.height= (int)(height*0.35f);
            verticalParams.width=(int) 70.0f;
            triggerBar.setY(height*0.325f);

            if (original) {
                expandSize =Float.parseFloat((triggerSettings.thickness));
                triggerBar.getLayoutParams().width=(int)expandSize;
                float ratio = Float.parseFloat(triggerSettings.length);
                // Here length and offset are fractions of the screen height, while thickness is
                // the bar's width in pixels.
                triggerBar.getLayoutParams().height=(int) (ratio * (float) this.screenHeight);
                ratio = Float.parseFloat(triggerSettings.offset);
                triggerBar.setY(ratio * (float) this.screenHeight);
            }

            //show vertical view
            triggerBar.setVisibility(View.VISIBLE);
            sensitivityButton.setVisibility(View.VISIBLE);
            expandDown.setVisibility(View.VISIBLE);
            expandUp.setVisibility(View.VISIBLE);
            //hide horizontal view
            horizontalSensitivityButton.setVisibility(View.GONE);
            horizontalTriggerBar.setVisibility(View.GONE);
            expandRight.setVisibility(View.GONE);
            expandLeft.setVisibility(View.GONE);



            final float finalExpandSize = expandSize;

            triggerBar.post(new Runnable() {
                @Override
                public void run() {

                    // A right bar's left edge is at screenWidth − thickness (for example 1080 − 70
                    // = 1010), and a left bar sits at x 0. The arrows are rotated 0 or −180
                    // degrees to match the side.
                    if (atRight) {
                        triggerBar.setX(screenWidth - finalExpandSize);
                        expandUp.setRotation(0);
                        expandDown.setRotation(0);

                    } else {
                        triggerBar.setX(0);
                        expandUp.setRotation(-180);
                        expandDown.setRotation(-180);

                    }


                }
            });
            // The handles are placed 500 ms later rather than on the next frame, so the bar's new
            // size and X are set before the helpers read them.
            sensitivityButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    positionExpandUp();
                    positionExpandDown();
                    positionSensitivityButton();
                }
            },500);
        }
            // Both bars are redrawn, whichever one is shown.
            horizontalTriggerBar.invalidate();
            triggerBar.invalidate();
        }

        /**
         * Builds the editor in order: theme and fullscreen, view lookup, the trigger row, the
         * position spinner, the categories and target spinner, the touch handlers, and finally a
         * delayed applyPosition(true). The saved geometry is applied last so that it replaces the
         * default layout applied when the position spinner's selection is set.
         */
        @Override
        @SuppressLint("ClickableViewAccessibility")
         public void onCreate (Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FirebaseAnalytics.getInstance(App.appContext);
            // requestWindowFeature must be called before setContentView, or Android throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            final SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            // matches requires the whole string to be "dark", so the default "" and any other
            // value pick the light theme. The theme is set before setContentView so that the
            // inflated layout uses it.
            String theme = appSharedPrefs.getString("theme", "");
            if (theme.matches("dark")) {
                setTheme(R.style.Dark_AppTheme);
                getWindow().setStatusBarColor(getResources().getColor(R.color.darker));
            } else {
                setTheme(R.style.AppTheme);
                getWindow().setStatusBarColor(getResources().getColor(R.color.ligh_gray));
            }
            setContentView(R.layout.activity_trigger_editor);
            Objects.requireNonNull(getSupportActionBar()).hide();

            expandDown =  findViewById(R.id.expandDown);
            expandUp =  findViewById(R.id.expandUp);
            sensitivityButton =  findViewById(R.id.sensitivityButton);
            triggerBar =  findViewById(R.id.triggerBar);
            positionsSpinner =  findViewById(R.id.positions_spinner);
            targetsSpinner =  findViewById(R.id.targets_spinner);
            horizontalTriggerBar = findViewById(R.id.horizontal_triggerBar);
            expandLeft = findViewById(R.id.expandLeft);
            expandRight = findViewById(R.id.expandRight);
            mainLayout =  findViewById(R.id.mainBG);
            horizontalSensitivityButton =  findViewById(R.id.horizontal_sensitivityButton);



            // getStringExtra returns null when the extra is absent, and Integer.parseInt(null)
            // throws NumberFormatException, so the caller must pass the number as a numeric
            // string.
            if (getIntent() != null)
                triggerNumber =  Integer.parseInt(getIntent().getStringExtra("triggerNumber"));

            dbHelper = ZoneDatabase.getInstance(this);

            AppEntry2 loadedTrigger = new AppEntry2();
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String triggerID = triggerNumber + "";
            // Selects the row whose trigger_id equals the number; if none matches, count is 0 and
            // loadedTrigger keeps whatever AppEntry2's constructor gave it.
            Cursor mCursor = db.query("triggers_table", null, "trigger_id = ? ", new String[]{triggerID}, null, null, null);
            mCursor.moveToFirst();
            int count = mCursor.getCount();
            if (count > 0) {
                int column_count = mCursor.getColumnCount();
                // The cursor stays on its first row, so each pass of this loop reads that same row
                // and sets the same values.
                for (int i = 0; i < column_count; i++) {
                    String data = mCursor.getString(mCursor.getColumnIndex("trigger_NAME"));
                    String id = mCursor.getString(mCursor.getColumnIndex("trigger_id"));
                    String length = mCursor.getString(mCursor.getColumnIndex("trigger_length"));
                    String thickness = mCursor.getString(mCursor.getColumnIndex("trigger_thickness"));
                    String offset = mCursor.getString(mCursor.getColumnIndex("trigger_offset"));
                    String position = mCursor.getString(mCursor.getColumnIndex("trigger_position"));
                    String target = mCursor.getString(mCursor.getColumnIndex("trigger_target"));
                    String enabled = mCursor.getString(mCursor.getColumnIndex("trigger_enabled"));
                    // applyPosition and the spinners rely on this column-to-field mapping:
                    // each trigger_ column goes to the field of its name.
                    loadedTrigger.id = id;
                    loadedTrigger.length = length;
                    loadedTrigger.thickness = thickness;
                    loadedTrigger.offset = offset;
                    loadedTrigger.position = position;
                    loadedTrigger.target = target;
                    // trigger_enabled is read as text and must parse as an integer.
                    loadedTrigger.enabled = Integer.parseInt(enabled);
                }


            }
            mCursor.close();
            triggerSettings = loadedTrigger;



            // Starts from the default display's size; applyPosition and save scale every ratio by
            // screenWidth and screenHeight.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;



            //used to find device screen height correctly
            mainLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Can only raise screenHeight: if the laid-out root is taller than the display
                    // metrics report, the root's height is used instead.
                    if (mainLayout.getHeight() > screenHeight) {
                        screenHeight = mainLayout.getHeight();
                    }
                }
            }, 90);


            // These labels are capitalised; applyPosition lower-cases them, and the code below
            // capitalises the stored value to find its entry.
            ArrayList<String> positions = new ArrayList<>();
            positions.add("Right");
            positions.add("Left");
            positions.add("Bottom");
            positions.add("Top");



            positionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, positions);
            positionAdapter.setDropDownViewResource(R.layout.custom_spinner_item);
            positionsSpinner.setAdapter(positionAdapter);
            positionsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    applyPosition(false);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }

            });
            // Replaces the default "right" with the stored edge before the spinner is set from it.
            position = triggerSettings.position;

            // Stored positions are lower case, so the first letter is upper-cased to find the
            // spinner entry, e.g. "bottom" → "Bottom". An empty position makes charAt(0) throw.
            // Selecting an entry fires onItemSelected, which calls applyPosition(false).
            positionsSpinner.setSelection(positionAdapter.getPosition(String.valueOf(position.toUpperCase().charAt(0)) + position.substring(1)));



            //SETTING spinners

            categories = new ArrayList<>();
            categoryNames = new ArrayList<>();

            // Each category row becomes a TriggerOption with its numeric id, name and colour;
            // cat_id must parse as an integer.
            Cursor mCategoriesCursor = dbHelper.queryCategories();
            mCategoriesCursor.moveToFirst();
            while (!mCategoriesCursor.isAfterLast()) {

                TriggerOption triggerOption = new TriggerOption();

                String categoryId = mCategoriesCursor.getString(mCategoriesCursor.getColumnIndex("cat_id"));
                String categoryName = mCategoriesCursor.getString(mCategoriesCursor.getColumnIndex("cat_name"));
                String categoryColor = mCategoriesCursor.getString(mCategoriesCursor.getColumnIndex("cat_color"));


                triggerOption.id = Integer.parseInt(categoryId);
                triggerOption.name = categoryName;
                triggerOption.color = categoryColor;


                categories.add(triggerOption);
                categoryNames.add(mCategoriesCursor.getString(mCategoriesCursor.getColumnIndex("cat_name")));

                mCategoriesCursor.moveToNext();
            }
            mCategoriesCursor.close();

            targetAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, categoryNames);
            targetAdapter.setDropDownViewResource(R.layout.custom_spinner_item);

            targetsSpinner.setAdapter(targetAdapter);
            // The stored target text is compared with each category id as a string, so target "3"
            // selects the category whose id is 3; if nothing matches, the first category stays
            // selected.
            int targetIndex=0;
            for(int i=0;i<categories.size();i++){
                if(triggerSettings.target.equals(categories.get(i).id+"")){
                    targetIndex=i;
                    break;
                }
            }

            targetsSpinner.setSelection(targetIndex);


            // Each handle view gets its own listener, and each listener receives this activity.
            sensitivityButton.setOnTouchListener(new TriggerResizeListener(TriggerEditor.this));
            expandUp.setOnTouchListener(new PanelDragListener(TriggerEditor.this));
            expandDown.setOnTouchListener(new TopHandleTouchListener(TriggerEditor.this));
            horizontalSensitivityButton.setOnTouchListener(new BottomHandleTouchListener(TriggerEditor.this));
            expandLeft.setOnTouchListener(new LeftHandleTouchListener(TriggerEditor.this));
            expandRight.setOnTouchListener(new RightHandleTouchListener(TriggerEditor.this));
            triggerBar.setOnTouchListener(new DragTouchListener(TriggerEditor.this));
            horizontalTriggerBar.setOnTouchListener(new TriggerSlideListener(TriggerEditor.this));



            // Scheduled after the 90 ms height check above, so the saved offsets are scaled by the
            // corrected screenHeight.
            triggerBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    applyPosition(true);
                }
            }, 100L);

        }

        /**
         * Stores the preview as the trigger: length and offset as fractions of the screen side,
         * thickness in pixels, the lower-case position, and the id of the selected category. For
         * example, a vertical bar 500 px tall at y 750 on a 2000 px screen saves length "0.25" and
         * offset "0.375", with its width as thickness. These are the same three fields that
         * applyPosition(true) parses back.
         */
        public void save(View view) {
            String trigger_length;
            String trigger_thickness;
            String trigger_offset;

            if (horizontal) {
                trigger_length = ((float) horizontalTriggerBar.getWidth() / (float) screenWidth) + "";
                trigger_thickness = horizontalTriggerBar.getHeight() + "";
                trigger_offset = horizontalTriggerBar.getX() / screenWidth + "";
                // The category id is taken from categories at the spinner's index, which relies on
                // the parallel lists filled in onCreate.
                dbHelper.updateTrigger(triggerNumber + "", position, trigger_length, trigger_thickness, trigger_offset, (categories.get(targetsSpinner.getSelectedItemPosition())).id + "");
            } else {
            trigger_length = (((float) triggerBar.getHeight() / (float) screenHeight) + "");
            trigger_thickness = triggerBar.getWidth() + "";
                trigger_offset = ((triggerBar.getY()) / (float) screenHeight) + "";
                dbHelper.updateTrigger(triggerNumber + "", position, trigger_length, trigger_thickness, trigger_offset, (categories.get(targetsSpinner.getSelectedItemPosition())).id + "");
            }



            // Calls onDestroy and then onCreate on the bound service object; service is only set
            // once onServiceConnected has run.
            service.onDestroy();
            service.onCreate();

            Intent intent = new Intent(this, TriggerSelection.class);

            // Starts the selection screen without calling finish, so this editor stays on the back
            // stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
        }


        /**
         * Centres the handle on the bar's midpoint; for example, bar x 351, bar width 378 and
         * handle width 100 give 351 + 189 − 50 = 490. For a bottom bar the handle sits just above
         * it; for a top bar, which is at y 0, the bar's height marks the spot just below it.
         */
        public void positionHorizontalSensitivity() {
            horizontalSensitivityButton.setX(horizontalTriggerBar.getX() + horizontalTriggerBar.getWidth() / 2 - horizontalSensitivityButton.getWidth() / 2);
            if (atBottom) {
                horizontalSensitivityButton.setY(horizontalTriggerBar.getY() - horizontalSensitivityButton.getHeight());
            } else {
                horizontalSensitivityButton.setY(horizontalTriggerBar.getHeight());
            }
        }
        /**
         * The vertical counterpart: centred on the bar's middle height and placed beside the bar,
         * to the left of a right bar, or at x equal to the bar's width for a left bar at x 0.
         */
        public void positionSensitivityButton() {
            sensitivityButton.setY((triggerBar.getY() + triggerBar.getHeight() / 2) - sensitivityButton.getHeight() / 2);

            if (atRight) {
                sensitivityButton.setX((triggerBar.getX()) - sensitivityButton.getWidth());
            } else {
                sensitivityButton.setX((triggerBar.getWidth()));
            }
        }
        /**
         * Aligns this handle's bottom with the bar's lower end, on the same side as the other
         * vertical handles.
         */
        public void positionExpandDown() {
            expandDown.setY((triggerBar.getY() + triggerBar.getHeight() - expandDown.getHeight()));
            if (atRight) {
                expandDown.setX((triggerBar.getX()) - expandDown.getWidth());
            } else {
                expandDown.setX((triggerBar.getWidth()));
            }
        }

    /**
     * Places the handle at the bar's left end, above a bottom bar or below a top bar.
     */
    public void positionExpandLeft() {

        expandLeft.setX(horizontalTriggerBar.getX());
        if (atBottom) {
            expandLeft.setY(horizontalTriggerBar.getY() - expandRight.getHeight());
        } else {
            expandLeft.setY(horizontalTriggerBar.getHeight());
        }

    }
    /**
     * Aligns the handle's right edge with the bar's right end; for example, bar x 351, bar width
     * 378 and handle width 60 give x 669.
     */
    public void positionExpandRight() {
        expandRight.setX(horizontalTriggerBar.getX() + horizontalTriggerBar.getWidth() - expandRight.getWidth());
        if (atBottom) {
            expandRight.setY(horizontalTriggerBar.getY() - expandRight.getHeight());
        } else {
            expandRight.setY(horizontalTriggerBar.getHeight());
        }
    }
    /**
     * Aligns the handle's top with the bar's upper end.
     */
    public void positionExpandUp() {
        expandUp.setY(this.triggerBar.getY());
        if (this.atRight) {
            expandUp.setX(this.triggerBar.getX() - expandUp.getWidth());
        } else {
            expandUp.setX(this.triggerBar.getWidth());
        }
    }

    /**
     * Re-reads the trigger number from the intent, with the same parse rule as onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getIntent() != null)
            triggerNumber = Integer.parseInt(getIntent().getStringExtra("triggerNumber"));
    }

    /**
     * Binding here and unbinding in onStop keeps the connection to the period the editor is
     * visible; BIND_AUTO_CREATE creates the service if it is not already running.
     */
    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(this, mainService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

    }

    /**
     * Shows again every non-null trigger view that onServiceConnected hid, then unbinds if still
     * bound; the nested null checks make the restore a no-op when no service is set.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (service != null)
        if (service.triggerViews != null) {
            for (int i = 0; i < service.triggerViews.size(); i++) {
                if (service.triggerViews.get(i) != null)
                    service.triggerViews.get(i).setVisibility(View.VISIBLE);

            }
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;

        }
    }

    /**
     * While connected, the service's trigger views are set to GONE so only the editor's preview
     * shows; onStop reverses this.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                serviceBound = true;
                service = ((mainService.ServiceBinder) iBinder).getService();

                for(int i=0;i<service.triggerViews.size();i++){
                    if(service.triggerViews.get(i)!=null){
                        service.triggerViews.get(i).setVisibility(View.GONE);
                    }
                }


            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // service is cleared, so onStop skips restoring views it can no longer reach.
                serviceBound = false;
                service = null;

            }
        };


    }
