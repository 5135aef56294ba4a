// Stand-in for the Flutter renderer's frame scheduler: it schedules nothing here.
package io.flutter.embedding.engine.renderer;

public class a_2 {
    public a_2(Object owner, int kind) {
    }
}
