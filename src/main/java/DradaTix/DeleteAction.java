package DradaTix;

/** WHEN MATCHED THEN DELETE, in a MERGE. */
public class DeleteAction {
}
