/*
 * Maps service ids to Service objects; Framework.initialize fills it, and lookups and
 * FrameworkInitializer.destroy read it.
 */
package com.oblelix.framework;

import java.util.Collection;
import java.util.HashMap;

/**
 * Title:        Data Management System
 * Description:: Service Repository
 */

public class ServiceRepository {

  private HashMap<String, Service> serviceRepository = null;

  public ServiceRepository() {
    serviceRepository = new HashMap<>();
  }

  public void addService(String id, Service obj) {
    // A duplicate id replaces the earlier service.
    serviceRepository.put(id, obj);
  }

  public Service getService(String name) {
	  Service service = serviceRepository.get(name);
    return service == null ? null : service;
  }

  public Service[] getServices(){
	  Collection<Service> c = serviceRepository.values();
	  // A new array each call in HashMap order; empty when no service is registered.
	  return (Service[])c.toArray(new Service[0]);
  }

}
