/*
 * Enumerates three annotation edit states: none, entry edited, entry deleted.
 */
package unnamed;

public enum AnnotationEditState
{
  NONE,
  ANNOTATION_ENTRY_EDITED,
  ANNOTATION_ENTRY_DELETE

}
