/*
 * A single static flag, false until update is first called, that any class can read without
 * holding an activity reference.
 */
package app.pip;

// Whether the app is in picture-in-picture; MainActivity updates it when the mode changes.
public class PipState {

  public static boolean inPictureInPicture = false;

  public static void update(boolean isInPictureInPictureMode) {
    inPictureInPicture = isInPictureInPictureMode;
  }
}
