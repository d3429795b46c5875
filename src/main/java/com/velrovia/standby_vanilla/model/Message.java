/*
 * Client message that adds the sender's first and last name to the backend message entity. The
 * converting constructor copies each backend field across through setters. It puts the receivers
 * into a new ArrayList so the two messages do not share that list. The sender names stay null
 * until they are set separately.
 */
package com.velrovia.standby_vanilla.model;

import java.util.ArrayList;

public class Message extends com.velrovia.standby_vanilla.backend_entities.Message {

    private String senderFirstName;
    private String senderLastName;

    /**
     * Default constructor
     */
    public Message() {
        super();
    }

    /**
     * Create instance from Backend Message
     *
     * @param message Backend Message instance
     */
    public Message(com.velrovia.standby_vanilla.backend_entities.Message message) {
        // Runs after the implicit no-argument super constructor, so every copied field overrides
        // its default.
        this.setId(message.getId());
        this.setState(message.getState());
        this.setSender(message.getSender());
        // The ArrayList copy constructor throws NullPointerException when the backend receiver
        // list is null.
        this.setReceiver(new ArrayList<String>(message.getReceiver()));
        this.setAgent(message.getAgent());
        this.setBox(message.getBox());
        this.setCreationTime(message.getCreationTime());
        this.setMessage(message.getMessage());
        this.setSubject(message.getSubject());

    }

    public String getSenderFirstName() {
        return senderFirstName;
    }

    public void setSenderFirstName(String senderfirstName) {
        this.senderFirstName = senderfirstName;
    }

    public String getSenderLastName() {
        return senderLastName;
    }

    public void setSenderLastName(String senderlastName) {
        this.senderLastName = senderlastName;
    }
}
