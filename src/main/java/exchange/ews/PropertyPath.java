package exchange.ews;

/**
 * The task fields a task change can set or delete.
 */
public final class PropertyPath {
    public static final FieldUri completeDate = new FieldUri("task:CompleteDate");
    public static final FieldUri dueDate = new FieldUri("task:DueDate");
    public static final FieldUri isComplete = new FieldUri("task:IsComplete");
    public static final FieldUri isRecurring = new FieldUri("task:IsRecurring");
    public static final FieldUri recurrence = new FieldUri("task:Recurrence");
    public static final FieldUri reminderDueBy = ItemProperties.reminderDueBy;
    public static final FieldUri startDate = new FieldUri("task:StartDate");
    public static final FieldUri status = new FieldUri("task:Status");

    private PropertyPath() {
    }
}
