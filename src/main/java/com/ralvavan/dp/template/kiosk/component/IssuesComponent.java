/*
 * Lifecycle calls a host passes on to an issues component.
 */
package com.ralvavan.dp.template.kiosk.component;

public interface IssuesComponent {
    void onResume();
    void onDestroy();
    void onPause();
}
