package ca.callenex.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registered before bridge startup so the plugins are reachable from the very
    // first JS call.
    registerPlugin(WidgetPlugin.class);
    registerPlugin(HapticsPlugin.class);
    // This call starts the bridge, so it has to stay after every registerPlugin call.
    super.onCreate(savedInstanceState);
  }
}
