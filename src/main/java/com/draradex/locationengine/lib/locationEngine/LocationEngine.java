/*
 * Connects data services to registered listeners and sensor controllers. It implements the
 * listener interfaces of the error, location, network-location, ground-truth and sensor services.
 * In onStart and onStop it joins or leaves the error and ground-truth services' listener queues,
 * starting a service when it becomes the queue's head and stopping it when the queue empties.
 * registerSensor creates one controller per distinct factory and starts the engine on the first.
 * Incoming fixes and activity sets go to each listener of the matching queue under that queue's
 * lock, with a throwing listener logged and skipped. onReset resets all controllers and nulls
 * every queue and service, after which these methods do nothing.
 */
package com.draradex.locationengine.lib.locationEngine;

import com.draradex.locationengine.lib.core.MapProcessor;
import com.draradex.locationengine.lib.data.BatteryDataService;
import com.draradex.locationengine.lib.data.ErrorDataService;
import com.draradex.locationengine.lib.data.ErrorDataService.ErrorListener;
import com.draradex.locationengine.lib.data.LocationDataService;
import com.draradex.locationengine.lib.data.LocationDataService.DataListener;
import com.draradex.locationengine.lib.data.LocationDataService.LifecycleListener;
import com.draradex.locationengine.lib.data.LocationGroundTruthDataService;
import com.draradex.locationengine.lib.data.LocationGroundTruthDataService.GroundTruthListener;
import com.draradex.locationengine.lib.data.NetworkLocationDataService;
import com.draradex.locationengine.lib.data.NetworkLocationDataService.LocationUpdateListener;
import com.draradex.locationengine.lib.data.NetworkLocationDataService.NetworkLifecycleListener;
import com.draradex.locationengine.lib.data.SensorDataService;
import com.draradex.locationengine.lib.data.SensorDataService.SensorLifecycleListener;
import com.draradex.locationengine.lib.detectionLogic.sensorCore.SensorCoreController;
import com.draradex.locationengine.lib.detectionLogic.sensorCore.SensorCoreFactory;
import com.draradex.locationengine.lib.locationEngine.support.PropertyStore;
import com.draradex.locationengine.lib.models.data.ErrorData;
import com.draradex.locationengine.lib.models.data.LocationFix;
import com.draradex.locationengine.lib.util.ListUtils;
import com.draradex.logging.ErrorLogger;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class LocationEngine extends MapProcessor implements ErrorListener, LifecycleListener, DataListener, GroundTruthListener, NetworkLifecycleListener, LocationUpdateListener, SensorLifecycleListener {

    /**
     * Pairs a factory with the controller it created; registerSensor compares factories by
     * identity to skip duplicates, and onReset resets the controller and then nulls both fields.
     */
    public final static class SensorRegistration {
      SensorRegistration(SensorCoreFactory factory, SensorCoreController controller) {
        super();
        this.factory = factory;
        this.controller = controller;
      }

      public SensorCoreFactory factory;
      public SensorCoreController controller;
    }

    /**
     * Holds SensorRegistration entries; registerSensor and onReset lock this queue itself while
     * walking and changing it.
     */
    public Queue sensorRegistrations = new ConcurrentLinkedQueue();

    /**
     * Elements are cast to ActivityUpdateListener in notifyActivityUpdate, where any other element
     * is logged and skipped.
     */
    public Queue activityListeners = new ConcurrentLinkedQueue();

    Queue errorListeners = new ConcurrentLinkedQueue();

    public Queue passiveListeners = new ConcurrentLinkedQueue();

    /**
     * Read and locked by every data callback below; once onReset has set it to null, they all
     * return at once.
     */
    Queue dataListeners = new ConcurrentLinkedQueue();
    
    public PropertyStore engineSupport;
    
    BatteryDataService batteryService;

    LocationDataService locationService;

    SensorDataService sensorService;

    NetworkLocationDataService networkLocationService;

    LocationGroundTruthDataService groundTruthService;

    ErrorDataService errorService;

    @Override
    protected final void onReset() {
        // With batteryService and errorService null, later onStart and onStop calls skip all their
        // work.
        this.engineSupport = null;
        this.batteryService = null;
        this.errorService = null;
        this.locationService = null;
        this.groundTruthService = null;
        this.networkLocationService = null;
        // Each queue is null only after an earlier reset, so a second reset skips it.
        Queue<SensorRegistration> sensorQueue = this.sensorRegistrations;
        if (sensorQueue != null) {
          // Holding the lock for the whole loop keeps registerSensor, which locks the same queue,
          // from adding an entry mid-reset.
          synchronized (sensorQueue) {
            Iterator<SensorRegistration> sensorsQueueIterator = sensorQueue.iterator();
            
            while (sensorsQueueIterator.hasNext()) {
              SensorRegistration handler = sensorsQueueIterator.next();
              
              // The controller is reset while the registration still refers to it; only then are
              // the references cleared.
              handler.controller.reset();
              handler.factory = null;
              handler.controller = null;
              
              // ConcurrentLinkedQueue's iterator supports remove, so entries are dropped as they
              // are visited and the queue is empty when the loop ends.
              sensorsQueueIterator.remove();
            }
          }
          
          // With the field null, registerSensor ignores every later call.
          this.sensorRegistrations = null;
        }
        Queue activityListeners = this.activityListeners;
        if (activityListeners != null) {
          // Clearing before nulling also empties the queue for any code still holding a reference
          // to it.
          activityListeners.clear();
          this.activityListeners = null;
        }
        Queue errorListeners = this.errorListeners;
        if (errorListeners != null) {
          errorListeners.clear();
          this.errorListeners = null;
        }
        Queue passiveListeners = this.passiveListeners;
        if (passiveListeners != null) {
          passiveListeners.clear();
          this.passiveListeners = null; 
        }
        Queue dataListeners = this.dataListeners;
        if (dataListeners != null) {
          dataListeners.clear();
          this.dataListeners = null;
        }
        this.sensorService = null; 
    }

    /**
     * Needs both batteryService and errorService; after onReset both are null and starting does nothing.
     * The battery service starts unconditionally, the error and ground-truth services only through
     * their shared listener queues.
     */
    @Override
    protected final void onStart(Map options) {
        // Fields are read once into locals, so the null check and the calls after it use the same
        // reference.
        BatteryDataService batteryService = this.batteryService;
        
        ErrorDataService errorService = this.errorService;
        
        if (batteryService != null && errorService != null) {
          batteryService.start();
            
          Queue listeners = errorService.listeners;
          
          if (listeners != null) {
            synchronized (listeners) {
              // Locking the queue makes the add and the head check one step for other code that
              // locks it: with an empty queue this engine becomes the head and starts the service,
              // while with another listener already at the head nothing is started.
              boolean success = ListUtils.addIfAbsent(listeners, this);
              
              // The first registered listener starts the service
              if (success && listeners.peek() == this) {
                errorService.start();
              }
            }
          }            

          // Ground-truth listening is optional and skipped while groundTruthService is null, which it
          // is after construction.
          if (this.groundTruthService != null) {
            LocationGroundTruthDataService groundTruthService = this.groundTruthService;
            
            Queue groundTruthListeners = groundTruthService.groundTruthListeners;
            
            if (groundTruthListeners != null) {
              // Same head rule as the error service: the ground-truth service starts only if this
              // engine ends up at the head of an empty queue.
              synchronized (groundTruthListeners) {
                boolean success = ListUtils.addIfAbsent(groundTruthListeners, this);
                
                if (success && groundTruthListeners.peek() == this) {
                  groundTruthService.start();
                }
              }
            }
          }
        }
    }

    @Override
    protected final void onStop(Map options) {
        BatteryDataService batteryService = this.batteryService;
        
        ErrorDataService errorService = this.errorService;
        
        if (batteryService != null && errorService != null) {
            // Stopped on every call, with no count of other users.
            batteryService.stop();
            
            Queue listeners = errorService.listeners;
            
            if (listeners != null) {
              synchronized (listeners) {
                // Example: with this engine as the only listener, removal empties the queue, peek
                // returns null and the service stops; if another listener remains, it keeps
                // running; if this engine was not in the queue, nothing is stopped.
                boolean success = ListUtils.removeIfPresent(listeners, this);
                
                // The service stops once its last listener is gone
                if (success && listeners.peek() == null) {
                  errorService.stop();
                }
              }
            }            
  
            if (this.groundTruthService != null) {
              LocationGroundTruthDataService groundTruthService = this.groundTruthService;
              
              Queue groundTruthListeners = groundTruthService.groundTruthListeners;
              
              if (groundTruthListeners != null) {
                synchronized (groundTruthListeners) {
                  // Mirrors onStart: the ground-truth service stops only when this removal leaves
                  // its queue empty.
                  boolean success = ListUtils.removeIfPresent(groundTruthListeners, this);
                  
                  if (success && groundTruthListeners.peek() == null) {
                    groundTruthService.stop();
                  }
                }
              }
            }
          }
    }

    /**
     * Does nothing after onReset. A factory already present (same instance) is ignored; otherwise
     * its create is called with this engine, the pair is queued, and the new controller is posted
     * its own startMessage.
     */
    public final void registerSensor(SensorCoreFactory provider) {
        Queue sensorQueue = this.sensorRegistrations;
        
        if (sensorQueue != null) {
          synchronized (sensorQueue) {
            // i counts registrations found before this call, so it stays 0 only when the queue was
            // empty.
            int i = 0;
            
            Iterator sensorsQueueIterator = sensorQueue.iterator();
            
            while (sensorsQueueIterator.hasNext()) {
              SensorRegistration registration = (SensorRegistration) sensorsQueueIterator.next();
              
              if (registration.factory == provider) {
                // Returning here also skips start() and the start message, so repeating a call
                // with the same factory has no effect.
                return;
              }
              i++;
            }
            
            // create runs inside the queue lock, so two threads registering the same factory
            // cannot both pass the duplicate check.
            SensorCoreController controller = provider.create(this);
            sensorQueue.add(new SensorRegistration(provider, controller));
            // The engine is started by the first registered sensor
            if (i == 0) {
              // Runs before postMessage, so the engine is started before the first controller is
              // told to start.
              this.start();
            }
            
            controller.postMessage(controller, controller.startMessage, null);
          }
        }
    }
    
    /**
     * Calls each ActivityUpdateListener with itself as the source and the given set. Callbacks run
     * while the queue's lock is held, so other code locking this queue waits until all of them
     * return.
     */
    public final void notifyActivityUpdate(TreeSet activityUpdate) {
      Queue activityListeners = this.activityListeners;
      
      if (activityListeners != null) {
        synchronized (activityListeners) {
          // peek returns null for an empty queue, so nothing below runs then.
          if (activityListeners.peek() != null) {
            StringBuilder item = new StringBuilder();
            item.append("activityUpdate = ");
            item.append(activityUpdate);
            Iterator activitiesIterator = activityListeners.iterator();
            while (activitiesIterator.hasNext()) {
              try {
                // next() runs before the cast, so a ClassCastException is caught and logged with
                // the iterator already advanced, and the loop goes on to the next element.
                ActivityUpdateListener listener = ((ActivityUpdateListener)activitiesIterator.next());
                listener.onActivityUpdate(listener, activityUpdate);
              } catch (Exception e) {
                e.printStackTrace();
                ErrorLogger.logError("LocationEngine", e);
              }
            }
          }
        }
      }
    }
    
    /**
     * Services are taken from each class's getInstance; groundTruthService is left null.
     */
    public LocationEngine(PropertyStore engineSupport) {
      super();
      this.engineSupport = engineSupport;
      this.batteryService = BatteryDataService.getInstance();
      this.errorService = ErrorDataService.getInstance();
      this.locationService = LocationDataService.getInstance();
      this.networkLocationService = NetworkLocationDataService.getInstance();
      this.sensorService = SensorDataService.getInstance();
    }
    
    /**
     * notifyActivityUpdate passes the listener itself as the source argument.
     */
    public interface ActivityUpdateListener {
      public void onActivityUpdate(ActivityUpdateListener source, TreeSet activityUpdate);
    }

    /**
     * Implemented by the elements of dataListeners: onDataUpdate calls onLocationUpdate,
     * onNetworkLocation calls onPassiveLocation, and onGroundTruth calls onGroundTruthLocation.
     */
    public interface LocationDataListener {
      public void onLocationUpdate(LocationFix locationUpdate);
      
      public void onPassiveLocation(LocationFix passiveLocation);
      
      public void onGroundTruthLocation(LocationFix groundTruthLocation);
    }
    
    public interface DataUpdateCallback {
        public void onDataUpdate(DataUpdateCallback source, LocationFix locationData);
    }
    
    /**
     * Does nothing once onReset has nulled errorListeners.
     */
    @Override
    public final void onError(ErrorData errorData) {
        Queue errorListeners = this.errorListeners;
        
        if (errorListeners != null) {
          synchronized (errorListeners) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("errorData = ");
            stringBuilder.append(errorData);
            // Listeners are only walked through; none of them is called
            Iterator errorsIterator = errorListeners.iterator();
            while (errorsIterator.hasNext()) {
              try {
                errorsIterator.next();
              } catch (Exception e) {
                e.printStackTrace();
                ErrorLogger.logError("LocationEngine", e);
              }
            }
          }
        }
    }

    @Override
    public final void onGroundTruth(LocationFix groundTruthLocationFix) {
        Queue dataListeners = this.dataListeners;
        
        if (dataListeners != null) {
          synchronized (dataListeners) {
            if (dataListeners.peek() != null) {
              StringBuilder stringBuilder = new StringBuilder();
        
              stringBuilder.append("groundTruthLocationUpdate = ");
              stringBuilder.append(groundTruthLocationFix.timestamp);
              stringBuilder.append(", ");
              stringBuilder.append(groundTruthLocationFix.provider); 
              stringBuilder.append(", ");
              stringBuilder.append(groundTruthLocationFix.latitude);
              stringBuilder.append(", ");
              stringBuilder.append(groundTruthLocationFix.longitude);
              stringBuilder.append(", ");
              stringBuilder.append(groundTruthLocationFix.altitude);
              stringBuilder.append(", ");
              stringBuilder.append(groundTruthLocationFix.accuracy);
              stringBuilder.append(", ");
              stringBuilder.append(groundTruthLocationFix.bearing);
              stringBuilder.append(", ");
              stringBuilder.append(groundTruthLocationFix.speed);

              Iterator dataListenerIterator = dataListeners.iterator();
              
              while (dataListenerIterator.hasNext()) {
                try {
                  LocationDataListener listener = (LocationDataListener)dataListenerIterator.next();
                  
                  // Every listener gets the same fix instance, so a change one listener makes to
                  // it is seen by the listeners after it.
                  listener.onGroundTruthLocation(groundTruthLocationFix);
                }  catch (Exception e) {
                  e.printStackTrace();
                  ErrorLogger.logError("LocationEngine", e);
                }
              }
            }
          }
        }
    }

    /**
     * Walks dataListeners under its lock without invoking any callback; onNetworkLifecycleChange and
     * onSensorLifecycleChange do the same.
     */
    @Override
    public final void onLifecycleChange() {
        Queue dataListeners = this.dataListeners;
        
        if (dataListeners != null) {
          synchronized (dataListeners) {
            Iterator dataListenerIterator = dataListeners.iterator();
            
            while (dataListenerIterator.hasNext()) {
              try {
                dataListenerIterator.next();
              }  catch (Exception e) {
                e.printStackTrace();
                ErrorLogger.logError("LocationEngine", e);
              }
            }
          }
        }
    }

    @Override
    public final void onNetworkLifecycleChange() {
        Queue dataListeners = this.dataListeners;
        
        if (dataListeners != null) {
          synchronized (dataListeners) {
            Iterator dataListenerIterator = dataListeners.iterator();
            
            while (dataListenerIterator.hasNext()) {
              try {
                dataListenerIterator.next();
              }  catch (Exception e) {
                e.printStackTrace();
                ErrorLogger.logError("LocationEngine", e);
              }
            } 
          }
        }
    }

    @Override
    public final void onDataUpdate(LocationFix locationFix) {
        Queue dataListeners = this.dataListeners;
        
        if (dataListeners != null) {
          synchronized (dataListeners) {
            if (dataListeners.peek() != null) {
              Iterator dataListenerIterator = dataListeners.iterator(); 
              while (dataListenerIterator.hasNext()) {
                try {
                  LocationDataListener listener = (LocationDataListener)dataListenerIterator.next();
                  // A listener that throws, or an element that is not a LocationDataListener, is
                  // logged and the remaining listeners still get the fix.
                  listener.onLocationUpdate(locationFix);
                }  catch (Exception e) {
                  e.printStackTrace();
                  ErrorLogger.logError("LocationEngine", e);
                }
              }
            }
          }
        }
    }

    @Override
    public final void onNetworkLocation(LocationFix networkLocationFix) {
        Queue dataListeners = this.dataListeners;
        
        if (dataListeners != null) {
          synchronized (dataListeners) {
            if (dataListeners.peek() != null) {
              StringBuilder stringBuilder = new StringBuilder();
        
              stringBuilder.append("passiveNetworkLocationData = ");
              stringBuilder.append(networkLocationFix.timestamp);
              stringBuilder.append(", ");
              stringBuilder.append(LocationFix.providerName(networkLocationFix.provider)); 
              stringBuilder.append(", ");
              stringBuilder.append(networkLocationFix.latitude);
              stringBuilder.append(", ");
              stringBuilder.append(networkLocationFix.longitude);
              stringBuilder.append(", ");
              stringBuilder.append(networkLocationFix.altitude);
              stringBuilder.append(", ");
              stringBuilder.append(networkLocationFix.accuracy);
              stringBuilder.append(", ");
              stringBuilder.append(networkLocationFix.bearing);
              stringBuilder.append(", ");
              stringBuilder.append(networkLocationFix.speed);
    
              Iterator dataListenerIterator = dataListeners.iterator();
              while (dataListenerIterator.hasNext()) {
                try {
                  LocationDataListener listener = (LocationDataListener)dataListenerIterator.next();
                  // Network fixes reach listeners through onPassiveLocation, not onLocationUpdate.
                  listener.onPassiveLocation(networkLocationFix);
                }  catch (Exception e) {
                  e.printStackTrace();
                  ErrorLogger.logError("LocationEngine", e);
                }
              }
            }
          }
        }
    }

    @Override
    public final void onSensorLifecycleChange() {
        Queue dataListeners = this.dataListeners;
        
        if (dataListeners != null) {
          synchronized (dataListeners) {
            Iterator dataListenerIterator = dataListeners.iterator();
            
            while (dataListenerIterator.hasNext()) {
              try {
                dataListenerIterator.next();
              }  catch (Exception e) {
                e.printStackTrace();
                ErrorLogger.logError("LocationEngine", e);
              }
            } 
          }
        }
    }
}
