package com.dortevan.upa.fdm.transform;

import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.FixMessage;
import com.dortevan.upa.fdm.messages.FixRepeatingGroupTag;
import com.dortevan.upa.fdm.messages.FixTagContainer;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes persistent sequence number and store the next number to use to the tag specified.
 */
public class SerialNumberAction implements Action {
	private static final Logger logger = LoggerFactory.getLogger(SerialNumberAction.class);
	private final int destTag;
	private final String prefixValue;
	private long currentNumber;
	private final String name;
	private String pathName;
	private RandomAccessFile serialFile;
	private final ActionType actionType = ActionType.SERIALNUMBER;
	
	/**
	 * Create a SerialNumber Action.
	 * @param destTag The tag to set the new serial number in.
	 * @param prefixValue A prefix to use when creating the serial number. 
	 * @param seedNumber The starting serial number if there is no backing store found.
	 * @param pathName The path to the directory to store the serial file in. If the path starts with a $, then the 
	 * value is assumed to be an environment variable and the value to use is looked up. If the value cannot be found, 
	 * then the directory specified is used verbatim.
	 * @param name The name this particular serial number goes by.
	 * @throws FixDomainException An error occurred creating the serial number action, probably either a permissions error or file
	 * does not exist.
	 */
	public SerialNumberAction(int destTag, String prefixValue, long seedNumber, String pathName, String name) throws FixDomainException
	{
		this.destTag = destTag;
		this.prefixValue = prefixValue;
		this.name = name;
		this.pathName = pathName;
		
		logger.trace("SerialNumberAction: {} {} {} {} {}", destTag, prefixValue, seedNumber, pathName, name);
		try 
		{
			//verify the rule name first. if it starts with anything other than the $ char 
		    //just assume that we're using the real directory. If there is a $, then we need to query env for the real name.
			if(pathName.charAt(0) == '$') {
				String variableName = pathName.substring(1);
				String realPath = System.getenv(variableName);
				// If the variable is unset or empty, the literal path, including the leading $, is
				// kept.
				if(realPath != null && !realPath.isEmpty())
				{
					this.pathName = realPath;				
					logger.debug("New path {} {}", realPath, this.pathName);
				}
			}
			
			// Mode "rw" creates the file if it is absent, so FileNotFoundException means the file
			// could not be opened or created at that path.
			serialFile = new RandomAccessFile(this.pathName + "/" + name, "rw");
			// Reads the first 8 bytes as a big-endian long. A new or shorter file raises
			// EOFException, which falls back to the seed.
			currentNumber = serialFile.readLong();
			
			logger.trace("Serial number {} starting at {}", name, currentNumber);
		} catch (FileNotFoundException fnfe) {
		    //Possible permissions problem.
			throw new FixDomainException("Unable to create serial rule " + name + " " + fnfe.getMessage());
		} catch(EOFException eofe) {
			//Backing file is empty, so start from the seed and store it.
			this.currentNumber = seedNumber;
			// The read handle is closed before writeCurrentNumber opens its own handle on the same
			// file.
			try  {
			    serialFile.close();
			} catch (IOException e1) {
			}
			writeCurrentNumber();
			logger.trace("Serial number {} starting at {}", name, currentNumber);
		} catch (IOException ioe) {
			//generic problem.
			throw new FixDomainException("Unable to create serial rule " + name + " " + ioe.getMessage());
		} finally {
		    try  {
		        if(serialFile != null)
		            serialFile.close();
		    } catch (IOException e1) {
		    }
		}
	}
	
	/**
	 * Write the current serial number to disk. If an error occurs, it is logged but no exception is thrown. 
	 * Serial Numbers are not a big point of failure - at most we might lose a range of numbers.
	 */
	private void writeCurrentNumber() {
		try {
			logger.debug("Writing serial number to {}", pathName);
			serialFile = new RandomAccessFile(pathName + "/" + name, "rw");
			// Writes at offset 0 of a fresh handle, so the stored 8 bytes are overwritten in
			// place.
			serialFile.writeLong(currentNumber);
		} catch (IOException ioe) {
			// Only logged: the in-memory counter has already advanced and the tag is still set.
			logger.error("Fatal error writing to {} backing store! ", name, ioe);
		} finally {
            try  {
                serialFile.close();
            } catch (IOException e1) {
            }
		}
	}
	
	/**
	 * Set the specified tag to this serial number. If a prefix has been defined, it is prepended to 
	 * the serial number.
	 */
	@Override
	public MessageRule.Result operate(FixMessage message) 
	{
		logger.trace("Serialnumber {} operating on {}", name, destTag);
		//increment the current serial number.
		currentNumber++;
		// The file holds the last number issued, and on restart the next issued is one higher.
		// With seed 1000 and prefix "ORD", the first call sets "ORD1001".
		writeCurrentNumber();
		
		// An empty prefix means the bare number is used.
		if(prefixValue.isEmpty()) {
			message.addTag(destTag, Long.toString(currentNumber));
			logger.trace("Set {} to {}", destTag, currentNumber);
		} else {
			message.addTag(destTag, prefixValue + Long.toString(currentNumber));
			logger.trace("Set {} to {}", destTag, prefixValue + Long.toString(currentNumber));
		}
		return MessageRule.Result.SUCCESSFUL;
	}
	
    /**
     * Set the specified tag to this serial number. If a prefix has been defined, it is prepended to 
     * the serial number.
     */
    @Override
    public MessageRule.Result operate(FixTagContainer message, FixRepeatingGroupTag groupTag) 
    {
        logger.trace("Serialnumber {} operating on {}", name, destTag);
        //increment the current serial number.
        currentNumber++;
        writeCurrentNumber();
        
        if(prefixValue.isEmpty()) {
            // The value goes on groupTag, not on message.
            groupTag.addTag(destTag, Long.toString(currentNumber));
            logger.trace("Set {} to {}", destTag, currentNumber);
        } else {
            groupTag.addTag(destTag, prefixValue + Long.toString(currentNumber));
            logger.trace("Set {} to {}", destTag, prefixValue + Long.toString(currentNumber));
        }
        return MessageRule.Result.SUCCESSFUL;
    }	

}
