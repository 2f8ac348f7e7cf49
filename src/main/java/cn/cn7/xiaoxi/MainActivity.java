/*
 * Flutter host activity that adds the two platform plugins to its engine when it is created, so
 * their method channels can answer Dart calls.
 */
package cn.cn7.xiaoxi;

import android.os.Bundle;

import io.flutter.embedding.android.FlutterActivity;

import java.util.Objects;

public class MainActivity extends FlutterActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requireNonNull makes a missing engine fail here with NullPointerException.
        Objects.requireNonNull(getFlutterEngine()).getPlugins().add(new BlePlugin2());
        Objects.requireNonNull(getFlutterEngine()).getPlugins().add(new MyPlugin());
    }

    @Override
    protected void onRestart() {
        super.onRestart();

    }

    @Override
    protected void onResume() {
        super.onResume();


    }

}
