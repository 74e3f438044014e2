/*
 * Declares no methods.
 */
package app.db.dao;

public interface ScheduleDao {
}
