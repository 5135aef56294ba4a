/*
 * Abstract BaseComponent subtype that adds no members of its own.
 */
package app.imagedecode;

import base.BaseComponent;

public abstract class ImageBase extends BaseComponent {
}
