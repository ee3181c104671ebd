package spry.qlc.dao;

import java.util.List;
import java.util.Optional;

/**
 * Basic persistence operations for one kind of object.
 */
public interface Dao<T> {
    /**
     * Empty when nothing is stored under the id.
     */
    Optional<T> get(long id);

    List<T> getAll();

    boolean save(T t);

    void delete(T t);

    void createTable();
}
