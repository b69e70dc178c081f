/*
 * Holds three int values for the previous, current and next line, plus a columns value. They come
 * from another instance, from the hash fields of a RawJson object or one of its Position entries,
 * from given ints, or from line texts hashed with Warning.getHashCodePVS. All fields are final, so
 * instances do not change once built.
 */
package com.pelsatec.warnings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
 *  Note: columns is a placeholder and always keeps FIELD_DEFAULT_VALUE.
 */
public class NavigationInfo {
  public static final int FIELD_DEFAULT_VALUE = 0;

  /**
   * Built through the null branch of the copy constructor, so all four fields are 0.
   */
  public static final NavigationInfo EMPTY = new NavigationInfo((NavigationInfo)null);

  public final int previousLine;
  public final int currentLine;
  public final int nextLine;
  public final int columns;

  /**
   * A null argument gives the same all-zero values as EMPTY. Otherwise every field, columns
   * included, is copied.
   */
  public NavigationInfo(final @Nullable NavigationInfo navigationInfo) {
    if(navigationInfo != null) {
      this.previousLine = navigationInfo.previousLine;
      this.currentLine = navigationInfo.currentLine;
      this.nextLine = navigationInfo.nextLine;
      this.columns = navigationInfo.columns;
    } else {
      this.previousLine = this.currentLine = this.nextLine = this.columns = FIELD_DEFAULT_VALUE;
    }
  }

  public NavigationInfo(final @NotNull RawJson rawJson) {
    // The (int) casts turn the raw JSON hash fields into the int fields stored here.
    this.previousLine = (int) rawJson.prevLineHash;
    this.currentLine = (int) rawJson.currLineHash;
    this.nextLine = (int) rawJson.nextLineHash;
    this.columns = FIELD_DEFAULT_VALUE;
  }

  public NavigationInfo(final @NotNull RawJson.Position rawJsonPosition) {
    // Same mapping as the RawJson constructor, but read from a single position's hashPrev,
    // hashCurr and hashNext.
    this.previousLine = (int) rawJsonPosition.hashPrev;
    this.currentLine = (int) rawJsonPosition.hashCurr;
    this.nextLine = (int) rawJsonPosition.hashNext;
    this.columns = FIELD_DEFAULT_VALUE;
  }

  public NavigationInfo(int previousLine, int currentLine, int nextLine) {
    this.previousLine = previousLine;
    this.currentLine = currentLine;
    this.nextLine = nextLine;
    this.columns = FIELD_DEFAULT_VALUE;
  }

  public NavigationInfo(@NotNull String previousLine, @NotNull String currentLine, @NotNull String nextLine) {
    // Each line text is stored only as its hash, so the text itself is not kept.
    this.previousLine = Warning.getHashCodePVS(previousLine);
    this.currentLine = Warning.getHashCodePVS(currentLine);
    this.nextLine = Warning.getHashCodePVS(nextLine);
    this.columns = FIELD_DEFAULT_VALUE;
  }
}
