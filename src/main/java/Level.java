/**
 * One registered resource pack: the name its files are opened under.
 */
public final class Level {
    String name;
}
