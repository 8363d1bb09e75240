package androidx.databinding;

/**
 * The app's merged mapper, as data binding generates it: the app's own layouts, then its libraries'.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    // Registers the app module's generated mapper; it is the only mapper added here.
    addMapper(new com.jaltatec.wasel.DataBinderMapperImpl());
  }
}
