package androidx.databinding;

/**
 * The app's root data-binding mapper, which DataBindingUtil loads by this name (as the data-binding compiler
 * generates it): it merges the app's mapper and, through it, those of the libraries.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.obralix.ringtonefree.forphone.DataBinderMapperImpl());
  }
}
