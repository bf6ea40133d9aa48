/*
 * Keeps one BaseAnalysisController in a public static field that other code can read or replace.
 */
package brisaren.ru.ctempo;

public class EngineHolder {
    public static BaseAnalysisController engine;
}
