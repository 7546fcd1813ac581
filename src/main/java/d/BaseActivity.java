package d;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of the app's plain activities.
 */
public class BaseActivity extends AppCompatActivity {
}
