package com.zalnoren.tee.remote.impl;

import com.zalnoren.tee.execution.manager.TeeManager;
import com.zalnoren.tee.execution.manager.TestEventListener;
import com.zalnoren.tee.log.manager.impl.LogsHttpContext;
import com.zalnoren.tee.log.manager.impl.TestExecutionListener;
import com.zalnoren.tee.remote.TeeAccess;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.ref.Log;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/** 
 *  Activator implementation class of Remote service
 */
public final class Activator implements BundleActivator, ServiceTrackerCustomizer {

        /**
         * The http alias under which the TEE log analysis plugin will be registered
         */
        public static final String TEE_LOGS_ALIAS = "/tests";
        /**
         * The http alias under which the TEE manager plugin will be registered
         */
        public static final String TEE_LOGS_MANAGER_ALIAS = "/tee/manager";
        /**
         * The path used by the TEE manager to set the src of the iframe containing 
         * the summary of each executed test.
         */
        public static final String SUMMARY_FRAME_PATH = "/tee/manager/viewsummary.html";
        
        /** The name of the property that indicates the path from which the 
         *  test results will be available */
        private static final String TEE_LOGS_PATH_PROP = "tee.sa.osgi.base.logs";
        /** The default path of the test results */
        private static final String DEF_LOGS_PATH = "../../../tee/sa/logs";
        
        
        /** The property name for setting the log log level */
        private static final String LOG_LOG_LEVEL_PROP = "fw.webconsole.tee.debug";
        /** The property name for setting the log print level */
        private static final String LOG_PRINT_LEVEL_PROP = "fw.webconsole.tee.print";

        private static final String SERVICE_EXPORTED_INTERFACES = "service.exported.interfaces";
        private static final String CONFIG_EXPORTED_METHODS = "remote.exported.methods";
        
        private static final String[] MODULES = new String[] { "TeeAccess" };
        private static final String[] ALL = new String[] { "*" };
        private static final String[] EXPORTED_METHODS_TEE_ACCESS
        = new String[] { "TeeAccess/listProjects", "TeeAccess/listTestCases",
                         "TeeAccess/executeProject", "TeeAccess/executeTestCase",
                         "TeeAccess/terminate" };
        /** The running activator instance */
        private static volatile Activator instance;
        /** The bundle context */
        private BundleContext context;
        /** TEE manager*/
        private TeeManager mgr;
        private ServiceRegistration teeAccessReg;

        /** Service Tracker for TeeManagement Service */
        private ServiceTracker teeManagementTracker;
        /** Service Tracker for Event Admin Service */
        private ServiceTracker eventAdminTracker;
        /** Service Tracker for Http Service */
        private ServiceTracker httpServiceTracker;
        /** Http service*/
        private HttpService httpService;
        
        /** Listener of TEE */
        private TestEventListener teeListener;
        
        /** The class used to log */
        private Log log;

        /**
         * {@inheritDoc}
         * 
         * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
         */
        public void start(BundleContext context) throws Exception {
                this.context = context;
                instance = this;
                // create the log
                log = new Log(context);
                log.setPrintLevel(  Boolean.getBoolean(LOG_PRINT_LEVEL_PROP)?
                                          LogService.LOG_DEBUG
                                                : Log.DEFAULT_PRINT_LEVEL);
                log.setLogLevel(Boolean.getBoolean(LOG_LOG_LEVEL_PROP)?
                                          LogService.LOG_DEBUG
                                                : Log.DEFAULT_LOG_LEVEL);
                synchronized (this) {
                        eventAdminTracker = new ServiceTracker(context, EventAdmin.class.getName(), null);
                        eventAdminTracker.open();
                        teeManagementTracker = new ServiceTracker(context, TeeManager.class.getName(), this);
                        teeManagementTracker.open();
                        httpServiceTracker = new ServiceTracker(context, HttpService.class.getName(), this);
                        httpServiceTracker.open();
                }
        }// end of start(BundleContext)

        /**
         * {@inheritDoc}
         * 
         * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
         */
        public void stop(BundleContext context) throws Exception {
                synchronized (this) {
                        if (httpServiceTracker != null) {
                                httpServiceTracker.close();
                                httpServiceTracker = null;
                        }
                        if (teeManagementTracker != null) {
                                teeManagementTracker.close();
                                teeManagementTracker = null;
                        }
                        if (eventAdminTracker != null) {
                                eventAdminTracker.close();
                                eventAdminTracker = null;
                        }
                }
                log.close();
                instance = null;
        }// end of stop(BundleContext)

        /**
         * Posts an event to EventAdmin service. The event will be delivered
         * asynchronously to all which listen for this event type. Note that if
         * there is no event admin service available, the method will return
         * silently.
         * 
         * @param event
         *                The event that will be posted
         */
        public static void postEvent(Event event) {
                Activator inst = instance;
                if (inst == null) {
                        return;
                }
                EventAdmin ea = (EventAdmin) inst.eventAdminTracker.getService();
                if (ea != null) {
                        ea.postEvent(event);
                }
        }// end of postEvent(Event)

        /**
         * {@inheritDoc}
         * 
         * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
         */
        public Object addingService(ServiceReference reference) {
                Object service = this.context.getService(reference);
                try {
                        if (service instanceof HttpService) {
                                synchronized (this) {
                                        if (httpService == null) {
                                                httpService = (HttpService) service;
                                                registerResources(httpService);
                                        }
                                }
                        } else if (service instanceof TeeManager) {
                                synchronized (this) {
                                        if (mgr == null) {
                                                mgr = (TeeManager) service;
                                                registerTEEExecutionListener(mgr);
                                                Dictionary props = new Hashtable(3, 1);
                                                props.put( Constants.SERVICE_PID,
                                                                MODULES[0] );
                                                props.put( SERVICE_EXPORTED_INTERFACES,
                                                                ALL );
                                                // define remote methods
                                                props.put( CONFIG_EXPORTED_METHODS,
                                                                EXPORTED_METHODS_TEE_ACCESS );
                                                teeAccessReg = context.registerService( TeeAccess.class.getName(),
                                                                new TeeAccessImpl(mgr),
                                                                props );
                                        }
                                }
                        }
                } catch (NamespaceException e) {
                        error(e.getMessage(), e);
                }
                return service;
        }// end of addingService(ServiceReference)

        /**
         * {@inheritDoc}
         * 
         * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference,
         *      java.lang.Object)
         */
        public void modifiedService(ServiceReference reference, Object service) {
        }// end of modifiedService(ServiceReference, Object)

        /**
         * {@inheritDoc}
         * 
         * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference,
         *      java.lang.Object)
         */
        public void removedService(ServiceReference reference, Object service) {
                try {
                        if (service instanceof HttpService) {
                                synchronized (this) {
                                        if (httpService == service) {
                                                httpService = null;
                                                unregisterResources((HttpService) service);
                                                httpService = (HttpService) httpServiceTracker
                                                                .getService();
                                                if (httpService != null) {
                                                        registerResources(httpService);
                                                }
                                        }
                                }
                        } else if (service instanceof TeeManager) {
                                synchronized (this) {
                                        if (mgr == service) {
                                                unregisterTEEExecutionListener(mgr);
                                                mgr = null;
                                                teeAccessReg.unregister();
                                                teeAccessReg = null;
                                        }
                                }
                        }
                } catch (NamespaceException e) {
                        error(e.getMessage(), e);
                } finally {
                        context.ungetService(reference);
                }
        }// end of removedService(ServiceReference, Object)
        
        
        /** Logs error message with a specified throwable classs. */
        public static void error(String message, Throwable t) {
                instance.log.error(message, t);
        }
        
        /** Logs warning message with a specified throwable classs. */
        public static void warning(String message, Throwable t) {
                instance.log.warning(message, t);
        }
        
        /** Logs debug message with a specified throwable classs. */
        public static void debug(String message, Throwable t) {
                instance.log.debug(message, t);
        }
        
        /** Logs info message. */
        public static void info(String message) {
                instance.log.info(message);
        }

        /**
         * A static method that can access the private property
         * {@link Activator#TEE_LOGS_PATH_PROP}.
         * 
         * @return the path from where the SA test results can be accessed. If the
         *         property {@value Activator#TEE_LOGS_PATH_PROP} is missing it
         *         returns {@value Activator#DEF_LOGS_PATH}.
         */
        public static String getLogsPath() {
                BundleContext bc = instance.context;
                return PropertyUtils.getProperty(bc, TEE_LOGS_PATH_PROP,
                                DEF_LOGS_PATH);
        }

        /**
         * Signs self up to track test execution via the
         * <code>TeeManager</code> service.
         */
        private synchronized void registerTEEExecutionListener(TeeManager teeManager) {
                if (teeListener== null) {
                        teeListener= new TestExecutionListener();
                        teeManager.addListener(teeListener);
                }
        }

        /**
         * Signs self off from tracking the test execution.
         */
        private synchronized void
                unregisterTEEExecutionListener(TeeManager teeManager)
        {
                if (teeListener != null) {
                        teeManager.removeListener(teeListener);
                        teeListener = null;
                }
        }

        private synchronized void
                registerResources(HttpService httpService)
                throws NamespaceException
        {
                // try to register the web module that visualizes the statistics from the test execution
                httpService.registerResources(TEE_LOGS_ALIAS, getLogsPath(),
                                new LogsHttpContext(httpService.createDefaultHttpContext()));
                // try to register the web module that visualizes the state of the test manager
                httpService.registerResources(TEE_LOGS_MANAGER_ALIAS, "/res", null);
        }

        private synchronized void
                unregisterResources(HttpService httpService)
                throws NamespaceException
        {        
                httpService.unregister(TEE_LOGS_ALIAS);
                httpService.unregister(TEE_LOGS_MANAGER_ALIAS);
        }
}
