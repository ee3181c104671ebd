package spry.model;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Makes model objects from a key. A part that stores them (ProgramDao) registers its create
 * function; until then the class's plain maker is used.
 */
public class ModelClassFactory<T> {
	/**
	 * One factory per class, shared by every caller and reached through the synchronized
	 * getFactory.
	 */
	private static final Map<Class<?>, ModelClassFactory<?>> factories = new HashMap<>();

	private Function<String, T> createFunc;

	private ModelClassFactory(Function<String, T> createFunc) {
		this.createFunc = createFunc;
	}

	@SuppressWarnings("unchecked")
	public static synchronized <T> ModelClassFactory<T> getFactory(Class<T> cls) {
		ModelClassFactory<T> factory = (ModelClassFactory<T>) factories.get(cls);
		if (factory == null) {
			// Only Program gets a default maker. Any other class needs setCreateFunc before create
			// is called.
			factory = new ModelClassFactory<T>(cls == Program.class ? (Function<String, T>) (Function<String, Program>) Program::makeFromConcatenatedValues : null);
			factories.put(cls, factory);
		}
		return factory;
	}

	public synchronized void setCreateFunc(Function<String, T> createFunc) {
		this.createFunc = createFunc;
	}

	/**
	 * Synchronized like setCreateFunc, so create uses the latest registered function.
	 */
	public synchronized T create(String key) {
		return createFunc.apply(key);
	}
}
