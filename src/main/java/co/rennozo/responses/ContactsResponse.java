package co.rennozo.responses;

import co.rennozo.models.Contact;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

// Deserialized contacts response from server
// The "Contact" entries are mapped to List<Contact>, unknown properties are ignored
@JsonIgnoreProperties(ignoreUnknown=true)
class ContactsResponse {
    
    private List<Contact> _contacts;
    private Exception     _exception;
    
    
    public List<Contact> getContacts() { return _contacts; }
    
    @JsonProperty("Contact")
    public void setContacts(List<Contact> contacts) { _contacts = contacts; }
    
    
    public Exception getException() { return _exception; }
    
    public void setException(Exception exception) { _exception = exception; }
    
}
