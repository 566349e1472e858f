package mview.plugin.dat;

/** Marks the main window that a report was made from, so the report can lead back to it. */
public interface IBusReportEditorContext {
}
