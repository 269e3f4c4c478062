package ir.quavenex.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

// نقطهٔ شروع برنامه: با توکن ذخیره‌شده به خانه، وگرنه به صفحهٔ ورود
public class MainActivity extends AppCompatActivity {
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		String token = getSharedPreferences("na_prefs", MODE_PRIVATE).getString("token", "");
		startActivity(new Intent(this, token.length() > 0 ? HomeActivity.class : LoginActivity.class));
		finish();
	}
	
}
