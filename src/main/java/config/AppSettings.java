package config;

/**
 * The app's settings, held with a Context by SettingsHolder.
 */
public class AppSettings {
}
