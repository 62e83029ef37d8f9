// Stand-in for Processing's OpenGL renderer, whose 1.x library no registry here serves:
// it draws through core's Java2D renderer and nothing more.
package processing.opengl;

import processing.core.PGraphicsJava2D;

public class PGraphicsOpenGL extends PGraphicsJava2D {
}
