/*
 * Provides refreshWidgets, a static method whose body contains no statements.
 */
package app.widget;

public final class WidgetRefresher {

    public static void refreshWidgets() {
    }
}
