package app.storage;

/**
 * The Realm helper AdsConfigManager makes once Realm.init has run; its presence marks Realm as
 * ready. The saved-article realm itself is opened through ReadItem.openRealm.
 */
public class AppRealm {
}
