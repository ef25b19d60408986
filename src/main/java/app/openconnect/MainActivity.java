package app.openconnect;

import androidx.appcompat.app.AppCompatActivity;

/** The screen that a successful login opens. */
public class MainActivity extends AppCompatActivity {
}
