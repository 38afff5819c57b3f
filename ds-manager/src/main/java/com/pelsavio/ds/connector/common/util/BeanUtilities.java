/*
 * Compares two collections of beans of one class and sorts them into created, deleted, modified
 * and identical lists. Getters marked with ConnectorProperty are found once per class by
 * reflection and cached; those flagged as domain IDs identify a bean and the rest are the compared
 * properties. Each bean is wrapped in a container that snapshots its ID values, property values
 * and a hash of the IDs. Both collections are grouped by that hash: keys on one side only give
 * deleted or created beans, and shared keys are matched ID by ID. A matched existing bean has its
 * changed incoming values written into it through its setters, while BeanChangeStatistics keeps
 * counters that callers can sum across results.
 */
package com.pelsavio.ds.connector.common.util;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.pelsavio.ds.connector.common.ConnectorException;
import com.pelsavio.ds.connector.common.ConnectorExceptionErrorCode;
import com.pelsavio.ds.connector.common.annotation.ConnectorProperty;

import java.lang.reflect.Method;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BeanUtilities
{
    /**
     * Used here only to report dropped incoming duplicates at debug level.
     */
    protected final static Log log = LogFactory.getLog(BeanUtilities.class);

    /**
     * Per-class cache of reflected accessors, bounded to 1000 classes, so each class is
     * introspected once on first use. A class without an ID getter makes loading throw, and
     * getUnchecked surfaces that as Guava's UncheckedExecutionException rather than a
     * ConnectorException, because the lookup sits outside the try block below.
     */
    private static LoadingCache<Class<?>, ConnectorPropertyMethodInfo> connectorPropertyMethods = CacheBuilder.newBuilder().maximumSize(1000).build(new CacheLoader<Class<?>, ConnectorPropertyMethodInfo>()
    {
        @Override
        public ConnectorPropertyMethodInfo load(Class<?> key)
        {
            return new ConnectorPropertyMethodInfo(key);
        }
    });

    /**
     * Existing beans that match an incoming bean by ID are mutated in place with the incoming
     * values, so the result's modified list holds updated existing objects. Null arguments give
     * IllegalArgumentException. Reflection failures or a null ID inside the try become a
     * ConnectorException with BEAN_REFLECTION_ERROR. With an empty existing collection, every
     * distinct incoming bean is reported as created.
     */
    public static <T> BeanChange<T> identifyBeanChanges(Class<T> clazz, Collection<T> existing, Collection<T> incoming) throws ConnectorException
    {
        if (clazz == null || existing == null || incoming == null) {
            throw new IllegalArgumentException("All parameters for bean comparison should not be null");
        }

        ConnectorPropertyMethodInfo methodInfo = connectorPropertyMethods.getUnchecked(clazz);

        BeanChange<T> change = new BeanChange<>();

        try {
            // group by
            Map<Integer, List<ObjectPropertyContainer<T>>> existingIDMap = groupByIDHash(existing, methodInfo);
            // Keys are ID hashes, not IDs, so beans with different IDs can share a bucket; that is
            // why shared buckets are later matched by full ID equality instead of being taken as
            // one bean.
            Map<Integer, List<ObjectPropertyContainer<T>>> incomingIDMap = groupByIDHash(incoming, methodInfo);

            // Duplicates in the incoming data are removed, keeping the first occurrence.
            removeDuplicates(incomingIDMap);

            // difference by keys; result is deleted beans
            Set<Integer> tempExistingKey = new HashSet<>(existingIDMap.keySet());
            Set<Integer> tempIncomingKey = new HashSet<>(incomingIDMap.keySet());
            // Example: existing hashes {h1, h2} and incoming {h2, h3} leave {h1} here, so h1's
            // beans are deleted; the next step yields {h3} as created, and h2 goes on to the
            // candidate maps.
            tempExistingKey.removeAll(tempIncomingKey);

            Set<Integer> deletedKeys = new HashSet<>(tempExistingKey);
            // Every bean in such a bucket is deleted without a per-ID check, since no incoming
            // bean shares even its hash.
            deletedKeys.forEach(key -> change.addAllDeletedContainer(existingIDMap.get(key)));

            // difference by keys; result is created beans
            // Existing TempKey may have been removed if IncomingKey had some of them
            tempExistingKey = new HashSet<>(existingIDMap.keySet());
            tempIncomingKey = new HashSet<>(incomingIDMap.keySet());
            tempIncomingKey.removeAll(tempExistingKey);

            Set<Integer> createdKeys = new HashSet<>(tempIncomingKey);
            createdKeys.forEach(key -> change.addAllCreatedContainer(incomingIDMap.get(key)));

            // difference by keys and values; result is modified beans candidate
            Map<Integer, List<ObjectPropertyContainer<T>>> existingModifiedMap = new HashMap<>(existingIDMap);
            // With the one-sided keys removed from both copies, the two maps hold the same key
            // set, so each lookup in processModifiedBeanCandidates finds an incoming list.
            deletedKeys.forEach(existingModifiedMap::remove);
            Map<Integer, List<ObjectPropertyContainer<T>>> incomingModifiedMap = new HashMap<>(incomingIDMap);
            createdKeys.forEach(incomingModifiedMap::remove);

            processModifiedBeanCandidates(change, existingModifiedMap, incomingModifiedMap);
        } catch (Exception e) {
            throw new ConnectorException("Unable to compare bean changes", e, ConnectorExceptionErrorCode.BEAN_REFLECTION_ERROR);
        }

        return change;
    }

    /**
     * Deduplicating inside each bucket is enough because containers with equal IDs always have
     * equal hashes. Buckets of one are skipped, and lists are edited in place so the map needs no
     * update.
     */
    private static<T> void removeDuplicates(Map<Integer, List<ObjectPropertyContainer<T>>> idMap) {
        for(List<ObjectPropertyContainer<T>> containers : idMap.values()) {
            if(containers.size() < 2) {
                continue;
            }

            removeDuplicates(containers);
        }
    }

    /**
     * Container equality uses ID values only, so a later container with the same IDs but different
     * property values is dropped too. The first in list order is kept, which is the collection's
     * iteration order as groupByIDHash added it.
     */
    protected static<T> void removeDuplicates(List<ObjectPropertyContainer<T>> containers) {
        Set<ObjectPropertyContainer<T>> containerSet = new HashSet<>();

        Iterator<ObjectPropertyContainer<T>> containerIterator = containers.iterator();
        while(containerIterator.hasNext()) {
            ObjectPropertyContainer<T> container = containerIterator.next();
            if(!containerSet.add(container)) {
                log.debug("There are duplicates in incoming objects. IDs :" + container.getIdValues() + "; Values: " + container.getPropertyValues());
                containerIterator.remove();
            }
        }
    }

    /**
     * Relies on both maps having the same keys, as prepared by the caller.
     */
    private static <T> void processModifiedBeanCandidates(BeanChange<T> change, Map<Integer, List<ObjectPropertyContainer<T>>> existingModifiedMap, Map<Integer, List<ObjectPropertyContainer<T>>> incomingModifiedMap) throws Exception
    {
        for (Map.Entry<Integer, List<ObjectPropertyContainer<T>>> entry : existingModifiedMap.entrySet()) {
            Integer hashKey = entry.getKey();
            List<ObjectPropertyContainer<T>> existingModifiedObjList = entry.getValue();
            List<ObjectPropertyContainer<T>> incomingModifiedObjList = incomingModifiedMap.get(hashKey);

            // compare by equality
            compareByEquality(change, existingModifiedObjList, incomingModifiedObjList);
        }
    }

    /**
     * Each existing container is paired with the first incoming one with equal IDs, and both are
     * removed, so any container pairs at most once. Example: existing [A(id1), B(id2)] and
     * incoming [C(id2)] in one bucket pair B with C, and A is reported deleted. If existing holds
     * two beans with id1 and incoming one, the second existing bean finds no partner and is
     * reported deleted.
     */
    protected static<T> void compareByEquality(BeanChange<T> change, List<ObjectPropertyContainer<T>> existingContainerList, List<ObjectPropertyContainer<T>> incomingContainerList) throws Exception
    {
        // copy of incoming list; needed when do the comparison for
        // each object, since the objects from existing list can be equals
        // hence, it allows removing the already compared object from
        // incoming list

        List<ObjectPropertyContainer<T>> existingListCopy = new ArrayList<>(existingContainerList);
        List<ObjectPropertyContainer<T>> incomingListCopy = new ArrayList<>(incomingContainerList);

        Iterator<ObjectPropertyContainer<T>> existingIterator = existingListCopy.iterator();
        // remove objects from both candidate that equals.
        // if there are remaining objects in candidate existing,
        // they are the deleted objects. If there are remaining
        // objects in candidate incoming, they are the created object.
        while (existingIterator.hasNext()) {
            ObjectPropertyContainer<T> existingObjContainer = existingIterator.next();

            Iterator<ObjectPropertyContainer<T>> incomingIterator = incomingListCopy.iterator();
            while (incomingIterator.hasNext()) {
                ObjectPropertyContainer<T> incomingObjContainer = incomingIterator.next();

                if (existingObjContainer.isObjectIDEquals(incomingObjContainer)) {
                    existingIterator.remove();
                    incomingIterator.remove();
                    // Differing incoming values are written into the existing bean, so the
                    // modified and identical lists carry existing objects, not the incoming ones.
                    if (existingObjContainer.updateValuesFrom(incomingObjContainer)) {
                        change.addModifiedContainer(existingObjContainer);
                    } else {
                        change.addIdenticalContainer(existingObjContainer);
                    }
                    // Stops at the first match so one existing container never consumes two
                    // incoming ones.
                    break;
                }
            }
        }

        // deleted object if there are any remaining object in existingCanditate
        // the leftover elements are beans we have to delete
        if (!existingListCopy.isEmpty()) {
            existingListCopy.forEach(change::addDeletedContainer);
        }

        // created object if there are any remaining object in incomingCandidate
        // the leftover elements are beans we have to create
        if (!incomingListCopy.isEmpty()) {
            incomingListCopy.forEach(change::addCreatedContainer);
        }
    }

    /**
     * Each bean's annotated getters are invoked here, so a null ID or a throwing getter aborts the
     * whole grouping. Within a bucket, beans keep the collection's iteration order.
     */
    protected static<T> Map<Integer, List<ObjectPropertyContainer<T>>> groupByIDHash(Collection<T> objectList, ConnectorPropertyMethodInfo methodInfo) throws Exception
    {
        Map<Integer, List<ObjectPropertyContainer<T>>> resultMap = new HashMap<>();
        for (T object : objectList) {
            ObjectPropertyContainer<T> container = new ObjectPropertyContainer<>(object, methodInfo);
            List<ObjectPropertyContainer<T>> objects = resultMap.computeIfAbsent(container.getObjectIDHash(), x -> new ArrayList<>());
            objects.add(container);
        }
        return resultMap;
    }

    /**
     * Argument order matters: incoming first, existing second. Dates are compared at whole-second
     * precision, e.g. 10:00:00.120 and 10:00:00.980 are equal. The empty-string rule is one-way:
     * existing "" against incoming null falls through to Objects.equals and counts as different.
     */
    protected static boolean isObjectEquals(Object incomingValue, Object existingValue)
    {
        if (existingValue instanceof Date && incomingValue instanceof Date) {
            Instant srcValueInstant = ((Date)incomingValue).toInstant().truncatedTo(ChronoUnit.SECONDS);
            Instant valueInstant = ((Date)existingValue).toInstant().truncatedTo(ChronoUnit.SECONDS);

            long srcValueTimestamp = srcValueInstant.getEpochSecond();
            long valueTimestamp = valueInstant.getEpochSecond();

            return (valueTimestamp == srcValueTimestamp);
        }

        // An empty incoming string is treated as equal to a null existing value,
        // so that no needless update is performed.
        if (existingValue == null && (incomingValue instanceof String) && StringUtils.isEmpty((String) incomingValue)) {
            return true;
        }

        return Objects.equals(existingValue, incomingValue);
    }

    /**
     * Reflected accessors for one class, with getters split by the domainSpecificID flag. The
     * setter list is parallel to the property getter list index by index, which updateValuesFrom
     * depends on.
     */
    protected static class ConnectorPropertyMethodInfo
    {
        /**
         * Requires the lowercase prefix "get" plus at least one character, so boolean "is" getters
         * are rejected by verifyIsGetterMethod.
         */
        private final static Pattern GET_METHOD_NAME_PATTERN = Pattern.compile("get(.+)");

        private List<Method> idGetterMethods = new ArrayList<>();
        private List<Method> propertyGetterMethods = new ArrayList<>();
        private List<Method> propertySetterMethods = new ArrayList<>();
        private Class<?> objectClass;

        public ConnectorPropertyMethodInfo(Class<?> objectClass)
        {
            this.objectClass = objectClass;
            retrieveMethodsAnnotatedWithConnectorProperty(objectClass);
        }

        protected void retrieveMethodsAnnotatedWithConnectorProperty(Class<?> clazz)
        {
            // getMethods returns public methods, inherited ones included, in no fixed order; the
            // order is set once per cached instance, and both sides of a comparison share that
            // instance, so value lists line up.
            Method[] allMethods = clazz.getMethods();
            for (Method method : allMethods) {
                ConnectorProperty connectorPropertyAnnotation = method.getAnnotation(ConnectorProperty.class);
                if (connectorPropertyAnnotation != null) {
                    if (connectorPropertyAnnotation.domainSpecificID()) {
                        addIDGetterMethod(method);
                    }
                    else {
                        addPropertyGetterMethod(method);
                    }
                }
            }

            if (getIdGetterMethods().isEmpty()) {
                throw new IllegalArgumentException("Unable to perform bean comparison. Class " + clazz.getName() + " don't have any identifier property annotated with @" + ConnectorProperty.class.getSimpleName() + "(domainSpecificID=true)");
            }

            // Setters are resolved only for property getters, so ID values are never written back.
            propertySetterMethods.addAll(findSetterMethods(propertyGetterMethods));
        }

        protected List<Method> findSetterMethods(List<Method> getterMethods)
        {
            List<Method> setterMethods = new ArrayList<>();
            for (Method method : getterMethods) {
                String getterName = method.getName();
                Matcher matcher = GET_METHOD_NAME_PATTERN.matcher(getterName);

                if (matcher.matches()) {
                    String methodName = matcher.group(1);
                    try {
                        // The setter must be public, named "set" plus the getter's suffix, with a
                        // parameter of exactly the getter's return type: getName() returning
                        // String needs setName(String).
                        Method setterMethod = objectClass.getMethod("set" + methodName, method.getReturnType());
                        setterMethods.add(setterMethod);
                    } catch (NoSuchMethodException | SecurityException e) {
                        throw new IllegalArgumentException("Method " + getterName + " annotated with @" + ConnectorProperty.class.getSimpleName() + "should have setter method which is case sensitive.", e);
                    }
                }
            }
            return setterMethods;
        }

        public List<Method> getIdGetterMethods()
        {
            return idGetterMethods;
        }

        protected void addIDGetterMethod(Method method)
        {
            if (method != null) {
                verifyIsGetterMethod(method);
                idGetterMethods.add(method);
            }
        }

        public List<Method> getPropertyGetterMethods()
        {
            return propertyGetterMethods;
        }

        protected void addPropertyGetterMethod(Method method)
        {
            if (method != null) {
                verifyIsGetterMethod(method);
                propertyGetterMethods.add(method);
            }
        }

        public List<Method> getPropertySetterMethods()
        {
            return propertySetterMethods;
        }

        public Class<?> getObjectClass()
        {
            return objectClass;
        }

        /**
         * Called for every annotated method, so any annotated method that is not a no-argument
         * "get" method aborts building the method info.
         */
        private void verifyIsGetterMethod(Method method)
        {
            Matcher matcher = GET_METHOD_NAME_PATTERN.matcher(method.getName());
            if (!matcher.matches() || method.getParameterTypes().length != 0) {
                throw new IllegalArgumentException("Method " + method.getName() + "annotated with @" + ConnectorProperty.class.getSimpleName() + "should be getter method and case sensitive.");
            }
        }
    }

    /**
     * Equality and hashCode depend only on ID values, which lets the HashSet in removeDuplicates
     * detect beans with the same IDs regardless of their properties.
     */
    public static class ObjectPropertyContainer<T>
    {
        private List<Object> idValues = new ArrayList<>();
        private List<Object> propertyValues = new ArrayList<>();
        private T object;
        private Integer objectHash;
        private ConnectorPropertyMethodInfo propertyMethodInfo;

        public ObjectPropertyContainer(T object, ConnectorPropertyMethodInfo propertyMethodInfo) throws Exception
        {
            this.object = object;
            this.propertyMethodInfo = propertyMethodInfo;
            initialize();
        }

        public List<Object> getIdValues()
        {
            return idValues;
        }

        public List<Object> getPropertyValues()
        {
            return propertyValues;
        }

        public T getObject()
        {
            return object;
        }

        /**
         * Resets all snapshot state before reading. Property values may be null, while ID values
         * may not. The hash is built from ID values in getter order, so the same IDs always give
         * the same hash.
         */
        protected void initialize() throws Exception
        {
            idValues.clear();
            propertyValues.clear();
            objectHash = null;

            for (Method idMethod : propertyMethodInfo.getIdGetterMethods()) {
                Object value = idMethod.invoke(object);
                if (value != null) {
                    idValues.add(value);
                }
                else {
                    // Rejecting null IDs lets isObjectIDEquals call equals on each value without a
                    // null check.
                    throw new RuntimeException("ID value should not be null. " + ToStringBuilder.reflectionToString(object));
                }
            }
            for (Method method : propertyMethodInfo.getPropertyGetterMethods()) {
                propertyValues.add(method.invoke(object));
            }

            HashCodeBuilder hashBuilder = new HashCodeBuilder();
            idValues.forEach(hashBuilder::append);
            objectHash = hashBuilder.build();
        }

        @Override
        public int hashCode()
        {
            // hash of the ID values only; so that objects with the same IDs but different values generate the same hash
            return getObjectIDHash();
        }

        /**
         * Computed once in initialize; hashCode unboxes this value.
         */
        public Integer getObjectIDHash()
        {
            return objectHash;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof ObjectPropertyContainer)) {
                return false;
            }

            // The generic type cannot be checked at runtime, so any container with equal ID values
            // counts as equal.
            @SuppressWarnings("unchecked") ObjectPropertyContainer<T> other = (ObjectPropertyContainer<T>)obj;
            return isObjectIDEquals(other);
        }

        /**
         * Compares ID values position by position, which is meaningful because both containers
         * take their getter order from the same method info.
         */
        public boolean isObjectIDEquals(ObjectPropertyContainer<T> other)
        {
            List<Object> otherIDValues = other.getIdValues();

            if (idValues.size() != otherIDValues.size()) {
                return false;
            }

            Iterator<Object> thisIterator = idValues.iterator();
            Iterator<Object> otherIterator = otherIDValues.iterator();

            while (thisIterator.hasNext()) {
                Object thisValue = thisIterator.next();
                Object otherValue = otherIterator.next();

                if (!thisValue.equals(otherValue)) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Walks source values, this snapshot and the setters in lockstep, calling the setter on
         * this bean for each value isObjectEquals finds different. Example: properties [name,
         * size] with existing ["a", 1] and incoming ["b", 1] call setName("b") and return true.
         * This container's propertyValues snapshot is not refreshed by the writes.
         */
        public boolean updateValuesFrom(ObjectPropertyContainer<T> source) throws Exception
        {
            List<Object> srcPropertyValues = source.getPropertyValues();
            Iterator<Object> srcPropertyValueIterator = srcPropertyValues.iterator();
            Iterator<Object> propertyValueIterator = propertyValues.iterator();
            Iterator<Method> propertySetterMethodIterator = propertyMethodInfo.getPropertySetterMethods().iterator();
            boolean propertyValueChanges = false;

            while (srcPropertyValueIterator.hasNext()) {
                Object srcValue = srcPropertyValueIterator.next();
                Object value = propertyValueIterator.next();
                Method setterMethod = propertySetterMethodIterator.next();
                if (!isObjectEquals(srcValue, value)) {
                    setterMethod.invoke(object, srcValue);
                    propertyValueChanges = true;
                }
            }

            return propertyValueChanges;
        }
    }

    /**
     * Holds the list differences of bean comparison.
     */
    public static class BeanChange<T>
    {
        /**
         * Holds bean objects, not containers: created gets incoming beans, deleted gets existing
         * beans, and modified and identical get existing beans.
         */
        private List<T> created = new ArrayList<>();

        private List<T> deleted = new ArrayList<>();

        private List<T> modified = new ArrayList<>();

        private List<T> identical = new ArrayList<>();

        public List<T> getCreated()
        {
            return created;
        }

        protected void addCreatedContainer(ObjectPropertyContainer<T> createdContainer)
        {
            created.add(createdContainer.getObject());
        }

        protected void addAllCreatedContainer(List<ObjectPropertyContainer<T>> createdContainers)
        {
            addAll(created, createdContainers);
        }

        public List<T> getDeleted()
        {
            return deleted;
        }

        protected void addDeletedContainer(ObjectPropertyContainer<T> deletedContainer)
        {
            deleted.add(deletedContainer.getObject());
        }

        protected void addAllDeletedContainer(List<ObjectPropertyContainer<T>> deletedContainers)
        {
            addAll(deleted, deletedContainers);
        }

        public List<T> getModified()
        {
            return modified;
        }

        protected void addModifiedContainer(ObjectPropertyContainer<T> modifiedContainer)
        {
            modified.add(modifiedContainer.getObject());
        }

        protected void addAllModifiedContainer(List<ObjectPropertyContainer<T>> modifiedContainers)
        {
            addAll(modified, modifiedContainers);
        }

        protected void addIdenticalContainer(ObjectPropertyContainer<T> identicalContainer)
        {
            identical.add(identicalContainer.getObject());
        }

        public List<T> getIdentical()
        {
            return identical;
        }

        /**
         * Unwraps each container to its bean, keeping list order.
         */
        private void addAll(List<T> objList, List<ObjectPropertyContainer<T>> containerList)
        {
            for (ObjectPropertyContainer<T> container : containerList) {
                objList.add(container.getObject());
            }
        }
    }

    /**
     * Class for holding statistics for {@link BeanChange} object
     */
    public static class BeanChangeStatistics
    {
        /**
         * Counters start at zero and are set by callers through the setters.
         */
        private int createdBeanNums = 0;
        private int deletedBeanNums = 0;
        private int modifiedBeanNums = 0;
        private int identicalBeanNums = 0;

        public int getCreatedBeanNums()
        {
            return createdBeanNums;
        }

        public void setCreatedBeanNums(int createdBeanNums)
        {
            this.createdBeanNums = createdBeanNums;
        }

        public int getDeletedBeanNums()
        {
            return deletedBeanNums;
        }

        public void setDeletedBeanNums(int deletedBeanNums)
        {
            this.deletedBeanNums = deletedBeanNums;
        }

        public int getModifiedBeanNums()
        {
            return modifiedBeanNums;
        }

        public void setModifiedBeanNums(int modifiedBeanNums)
        {
            this.modifiedBeanNums = modifiedBeanNums;
        }

        public int getIdenticalBeanNums()
        {
            return identicalBeanNums;
        }

        public void setIdenticalBeanNums(int identicalBeanNums)
        {
            this.identicalBeanNums = identicalBeanNums;
        }

        /**
         * Adds the other object's four counters into this one, leaving the other unchanged; e.g. 2
         * created plus 3 created gives 5.
         */
        public void addBeanChangeStatistics(BeanChangeStatistics otherStatistics)
        {
            createdBeanNums += otherStatistics.getCreatedBeanNums();
            deletedBeanNums += otherStatistics.getDeletedBeanNums();
            modifiedBeanNums += otherStatistics.getModifiedBeanNums();
            identicalBeanNums += otherStatistics.getIdenticalBeanNums();
        }
    }
}
