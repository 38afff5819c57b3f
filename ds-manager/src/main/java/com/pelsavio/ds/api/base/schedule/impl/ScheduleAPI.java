/*
 * Exposes schedule records over the API and maps between the database Schedule row and the API
 * Schedule object. Every handler reads the caller's UserContext from a request attribute, and
 * reads open a TNConnection that closes before conversion. Search builds criteria from the
 * optional filter, selects the rows, post-processes them and converts each one. Create and modify
 * both go through save, which copies only the non-null request fields onto the row, encodes hours
 * as a '1'/'0' string and runs ScheduleSaveCommand. Delete runs ScheduleDeleteCommand, ignores a
 * missing schedule and turns constraint violations into a validation error.
 */
package com.pelsavio.ds.api.base.schedule.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.ScheduleDeleteCommand;
import com.dranotix.manager.core.command.ScheduleSaveCommand;
import com.dranotix.manager.core.db.Schedule;
import com.dranotix.manager.core.db.SchedulePeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.base.schedule.contract.IScheduleAPI;
import com.pelsavio.ds.api.base.schedule.objects.Schedules;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.ForbiddenException;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class ScheduleAPI extends API<Integer> implements IScheduleAPI {
    /**
     * Passes the schedule table to the base API and registers name and description as string
     * columns that search filters can match.
     */
    public ScheduleAPI() {
        super(Schedule.getSchemaTableStatic());
        addStringSearchColumn("name", "Name");
        addStringSearchColumn("description", "Description");
    }

    @Override
    public Schedules listSchedules(HttpServletRequest httpServletRequest) throws Exception {
        // Uses a null filter so that listing shares the criteria, post-processing and conversion
        // steps of search.
        return searchSchedules(httpServletRequest, null);
    }

    @Override
    public Schedules searchSchedules(HttpServletRequest httpServletRequest, SearchFilter searchFilter) throws Exception {
        // Every handler reads the per-request UserContext under this same attribute key.
        UserContext context = (UserContext) httpServletRequest.getAttribute("com.pelsavio.ds.api.UserContext");
        List<Schedule> dbScheduleList = new ArrayList<Schedule>();
        // The try-with-resources closes the connection before conversion, so convert must not need
        // the database.
        try (TNConnection cnn = context.beginConnection()) {
            Criteria criteria = getFilteredCriteria(searchFilter, context);
            dbScheduleList.addAll(SchedulePeer.doSelect(criteria, cnn));
            // The raw List cast lets the typed row list be passed to filterPostProcess, which runs
            // after the SQL select and before the connection closes.
            filterPostProcess(searchFilter, (List) dbScheduleList);
        }
        Schedules responseList = new Schedules();
        for (Schedule dbSchedule : dbScheduleList) {
            responseList.add(convert(dbSchedule));
        }
        return responseList;
    }

    @Override
    public com.pelsavio.ds.api.base.schedule.objects.Schedule createSchedule(HttpServletRequest httpServletRequest,
            com.pelsavio.ds.api.base.schedule.objects.Schedule requestSchedule) throws Exception {
        UserContext context = (UserContext) httpServletRequest.getAttribute("com.pelsavio.ds.api.UserContext");
        // A missing request body is rejected before anything is written.
        if (requestSchedule == null) {
            throw new BadRequestException();
        }
        // Starts from an empty row, so only the fields present in the request are set before the
        // save command runs.
        return save(new Schedule(), requestSchedule, context);
    }

    @Override
    public com.pelsavio.ds.api.base.schedule.objects.Schedule describeSchedule(HttpServletRequest httpServletRequest,
            Integer scheduleID) throws Exception {
        UserContext context = (UserContext) httpServletRequest.getAttribute("com.pelsavio.ds.api.UserContext");
        Schedule dbSchedule = null;
        try (TNConnection cnn = context.beginConnection()) {
            dbSchedule = SchedulePeer.retrieveByPK(scheduleID, cnn);
        }
        return convert(dbSchedule);
    }

    @Override
    public com.pelsavio.ds.api.base.schedule.objects.Schedule modifySchedule(HttpServletRequest httpServletRequest,
            Integer scheduleID, com.pelsavio.ds.api.base.schedule.objects.Schedule requestSchedule) throws Exception {
        UserContext context = (UserContext) httpServletRequest.getAttribute("com.pelsavio.ds.api.UserContext");
        Schedule dbSchedule = null;
        try (TNConnection cnn = context.beginConnection()) {
            // The existing row is loaded and the connection closed; save then applies the request
            // on top of the loaded values.
            dbSchedule = SchedulePeer.retrieveByPK(scheduleID, cnn);
        }
        // The body is checked only after the lookup, so a null body still costs one read.
        if (requestSchedule == null) {
            throw new BadRequestException();
        }
        return save(dbSchedule, requestSchedule, context);
    }

    @Override
    public void deleteSchedule(HttpServletRequest httpServletRequest, Integer scheduleID) throws Exception {
        UserContext context = (UserContext) httpServletRequest.getAttribute("com.pelsavio.ds.api.UserContext");
        if (scheduleID == null) {
            throw new BadRequestException();
        }
        try {
            // Deletion is done by the command under the caller's context, not through the
            // connection used for reads.
            new ScheduleDeleteCommand(scheduleID, context).execute();
        } catch (ObjectNotFoundSQLException e) {
            // a schedule that does not exist is treated as already deleted
        } catch (SQLException ex) {
            // A constraint violation means the schedule is still referenced elsewhere, so it is
            // reported as in use instead of as a raw SQL error.
            if (ExceptionUtilities.isIntegrityConstraintViolation(ex)) {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.scheduleInUse"));
            }
            // Other SQL failures are rethrown unchanged.
            throw ex;
        }
    }

    /**
     * Partial update: a null name, description or hoursOfWeek leaves the row's current value in
     * place, so modify changes only the fields it is given.
     */
    private com.pelsavio.ds.api.base.schedule.objects.Schedule save(Schedule dbSchedule,
            com.pelsavio.ds.api.base.schedule.objects.Schedule schedule, UserContext context) throws Exception {
        if (schedule.getName() != null) {
            dbSchedule.setName(schedule.getName());
        }
        if (schedule.getDescription() != null) {
            dbSchedule.setDescription(schedule.getDescription());
        }
        if (schedule.getHoursOfWeek() != null) {
            StringBuilder hoursOfWeek = new StringBuilder();
            // Each entry becomes one character, '1' for true and '0' for false or null, so
            // [true, false, null, true] is stored as "1001".
            for (Boolean b : schedule.getHoursOfWeek()) {
                hoursOfWeek.append(Boolean.TRUE.equals(b) ? "1" : "0");
            }
            dbSchedule.setHourOfWeek(hoursOfWeek.toString());
        }

        try {
            // Persists the row under the caller's context; an authorization failure is reported to
            // the client as forbidden.
            new ScheduleSaveCommand(dbSchedule, context).execute();
        } catch (AuthorizationException ex) {
            throw new ForbiddenException();
        }

        return convert(dbSchedule);
    }

    private com.pelsavio.ds.api.base.schedule.objects.Schedule convert(Schedule dbSchedule) {
        List<Boolean> hoursOfWeek = new ArrayList<Boolean>();
        // Reverses the encoding in save: each character becomes one entry, true only for '1', so
        // "1001" becomes [true, false, false, true], and a null entry saved as '0' comes back
        // false.
        for (int i = 0; i < dbSchedule.getHourOfWeek().length(); i++) {
            hoursOfWeek.add(dbSchedule.getHourOfWeek().charAt(i) == '1');
        }
        // Builds the API object by chaining the fluent setters, which each return the same
        // instance.
        return new com.pelsavio.ds.api.base.schedule.objects.Schedule().withID(dbSchedule.getScheduleID())
                .withName(dbSchedule.getName())
                .withDescription(dbSchedule.getDescription())
                .withHoursOfWeek(hoursOfWeek.toArray(new Boolean[0]));
    }
}
