package video.convert.export;

/** The base of the export tasks. */
public abstract class BaseConverter {
}
