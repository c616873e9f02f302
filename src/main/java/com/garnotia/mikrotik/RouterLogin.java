package com.garnotia.mikrotik;

/** Login for a router picked in RouterPicker: the login page with its address filled in. */
final class RouterLogin {
    final MainActivity a;

    RouterLogin(MainActivity a) { this.a = a; }

    void show(String host) {
        a.backScreen = "routers";
        a.buildLogin();
        a.host.setText(host);
        a.pass.requestFocus();
    }
}
