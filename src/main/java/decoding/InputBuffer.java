package decoding;

// Buffer masukan dekoder.
public class InputBuffer {
}
