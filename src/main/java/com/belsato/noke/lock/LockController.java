/*
 * Runs command exchanges with a Bluetooth lock. A caller starts one with beginCommand. Each lock
 * reply of 7, 16 or 17 bytes arrives through onDataReceived, is decrypted and parsed, and the
 * current command picks the next frame to send. Frames are built in outBuffer as marker, length,
 * opcode, payload and an additive checksum, then AES-encrypted in place with a key made from iv
 * plus the four challenge bytes. The challenge is the XOR of the nonces from the opcode 1 and 2
 * replies, and it is zeroed when a command ends or fails. Each outgoing frame replaces the single
 * entry in packets and is handed to service.sendNextPacket, while finished commands are reported
 * to listener by name.
 */
package com.belsato.noke.lock;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.ArrayMap;

import com.belsato.noke.AppController;
import com.belsato.noke.services.AesCipher;
import com.belsato.noke.services.ByteUtils;
import com.belsato.noke.services.LockPacket;
import com.belsato.noke.services.NewNokeBluetoothService;
import com.belsato.noke.services.SessionKeys;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class LockController implements Serializable
{
	/**
	 * Counts processReceived calls within one command; the first call after beginCommand sees zero
	 * and sends the connect frame instead of parsing.
	 */
	private byte stepCount;

	/**
	 * Base of every AES key used here; buildKeyStream and encryptOutgoing add the challenge bytes
	 * to indexes 5 to 8 of a copy, never to iv itself.
	 */
	private byte[] iv;
	/**
	 * Four bytes mixed into the AES key; set by xorNonces, and zeroed after every completed or
	 * failed command so the next exchange starts from iv alone.
	 */
	private byte[] challenge;

	/**
	 * Filled ten bytes at a time from opcode 21 replies; dataCount is the write offset and 100
	 * bytes ends the command.
	 */
	private byte[] logBuffer;
	/**
	 * Write offset into logBuffer during a log read, and a reply counter during command 42; cases
	 * 20 and 42 of processReceived reset it.
	 */
	private byte dataCount;

	/**
	 * Copied by reference into packet.authKey by sendReset; only its first six bytes go into a
	 * frame.
	 */
	public byte[] newLockKey;

	/**
	 * Holds the fields of the last parsed reply and also the payload of several outgoing frames
	 * (messageType, reserved, payloadType, recordIndex, peerAddress, encryptedPayload, authKey,
	 * sessionKey).
	 */
	public LockPacket packet;
	public int state;

	/**
	 * Opcode of the command in progress; the final switch of processReceived uses it to choose the
	 * next frame, and zero means idle.
	 */
	private byte command;
	private byte counter;
	/**
	 * Twenty bytes set through setKey and used by sendAuthenticate; being transient, it is null
	 * after deserialization.
	 */
	private transient byte[] key;
	/**
	 * Shared by incoming and outgoing frames: replies are decrypted in place here, then the next
	 * frame is built and encrypted in the same array, so a reply must be fully parsed before any
	 * send method runs.
	 */
	private byte[] outBuffer;
	/**
	 * Filled from the opcode 2 reply.
	 */
	private byte[] localNonce;
	public byte[] newPassword;
	public byte[] newFobKey;
	public byte[] password;
	/**
	 * Filled from the opcode 1 reply.
	 */
	private byte[] remoteNonce;
	/**
	 * Number of valid bytes in outBuffer; parseResponse sets it to zero, so a positive value
	 * afterwards means a send method built a frame to queue.
	 */
	private byte outLength;
	public Boolean busy;
	public Boolean secure;
	public BluetoothDevice device;
	public BluetoothGatt gatt;

	public NewNokeBluetoothService service;
	public String deviceType = "padlock";
	public String lockName;
	public String displayName;
	public String address;
	public Integer code;
	public Integer lockType;
	public String passwordHex;
	public boolean useFob = false;
	public boolean isNewLock;
	public boolean connected;
	public transient int retryCount = 0;
	public boolean autoConnect = true;
	public boolean pending = false;
	public boolean ready = true;
	public boolean authorized = false;
	public CommandCallback listener;
	public boolean unlocked = false;
	public String passcode = "";
	public String sessionKeyHex = "";
	public transient int index;
	public String message = "";
	/**
	 * Outgoing queue read by service.sendNextPacket; each sender clears it first, so it holds at
	 * most one entry here.
	 */
	public ArrayList<SessionKeys> packets;

	public int slot;
	public int slotCount;

	public int scanCount;
	public boolean scanning;
	public boolean isOwner = false;
	public int linkState = 0;
	public int connectState = 0;
	public boolean needsApproval = false;
	public int addressType;


	/**
	 * Adds the first length - 1 bytes of outBuffer with 8-bit wrap, where length is the whole
	 * frame size and the result goes in the last byte. For example, the command 8 frame 126, 4, 8
	 * gives 138, stored as the signed byte -118.
	 */
	private byte checksum(byte length)
	{
		byte check = 0;

		for (byte i = 0; i < length - 1; i++) {
			check += outBuffer[i];
		}

		return check;
	}

	/**
	 * challenge[i] = localNonce[i] XOR remoteNonce[i]; it runs when the opcode 2 reply supplies
	 * the second nonce.
	 */
	private void xorNonces() {
		for (int i = 0; i < 4; i++) {
			challenge[i] = (byte)(localNonce[i] ^ remoteNonce[i]);
		}
	}

	/**
	 * Both arrays must hold at least length bytes.
	 */
	private void copyBytes(byte[] dest, byte[] source, int length) {
		for (int i = 0; i < length; i++) {
			dest[i] = source[i];
		}
	}

	private void clearBytes(byte[] dest, int length) {
		for (int i = 0; i < length; i++) {
			dest[i] = 0;
		}
	}

	/**
	 * Copies the first 16 bytes of sourceKey, runs AesCipher.crypt on data in place with mode flag
	 * 1, and returns a 16-byte copy of the transformed data; sourceKey needs at least 16 bytes.
	 */
	private byte[] encryptBlock(byte[] sourceKey, byte[] data, byte[] output) {
		int encryptCount = 1;
		byte[] result = new byte[16];
		byte[] tempByteKey = new byte[16];

		ByteUtils.copyBytes(tempByteKey, sourceKey, 16);

		for(int loop = 0; loop < encryptCount; ++loop) {
			AesCipher.crypt(data, tempByteKey, (byte) 1);
		}

		ByteUtils.copyBytes(result, data, 16);

		return result;
	}

	// Decrypts the frame in outBuffer and reads it into packet: 0x7E, length, opcode, payload, checksum
	private byte parseResponse() {
		byte status = 0;
		byte checksum = 0;
		byte offset = 0;
		// Decryption must come first, because the marker search and every field below read
		// plaintext.
		buildKeyStream();

		// Finds the first 126 marker; if there is none, offset ends equal to outLength and the
		// next check gives status 2.
		for (offset = 0; offset < outLength; ++offset) {
			if (outBuffer[offset] == 126) {
				break;
			}
		}

		// At least marker, length, opcode and one more byte must fit; for example, a marker at 0
		// in a 16-byte reply passes because 4 < 16.
		if (offset + 4 >= outLength) {
			status = 2;
		} else if (outBuffer[offset++] != 126) {
			status = 1;
		} else {
			// The second byte is the full frame length, counting marker, length, opcode, payload
			// and checksum; the cases below compare it with the size each opcode expects.
			packet.subOpcode = outBuffer[offset++];
			packet.opcode = outBuffer[offset++];
			int index;
			// offset - 3 is the marker position, so this rejects frames whose stated length runs
			// past the received bytes.
			if (offset - 3 + packet.subOpcode > outLength) {
				status = 2;
			} else {
				// The checksum is the last frame byte and must equal the 8-bit sum of all bytes
				// before it, from the marker on. For example, the ack 126, 4, 5 needs a checksum
				// byte of (byte)135, which is -121.
				checksum = outBuffer[offset - 3 + packet.subOpcode - 1];
				int sum = 0;

				for (int i = 0; i < packet.subOpcode - 1; ++i) {
					sum += outBuffer[offset - 3 + i];
				}

				// Status codes: 2 is a short or truncated frame, 3 a bad checksum, 4 a wrong
				// length for the opcode, 5 an unknown opcode, and 7 an echoed nonce that does not
				// match password.
				if (checksum != (byte)sum) {
					status = 3;
				} else {
					switch (packet.opcode) {
						case 1:
							// The lock's four nonce bytes become remoteNonce.
							if (packet.subOpcode == 8) {
								for (index = 0; index < 4; ++index) {
									packet.deviceId[index] = outBuffer[offset++];
									remoteNonce[index] = packet.deviceId[index];
								}
							} else {
								status = 4;
							}
							break;

						case 2:
							if (packet.subOpcode == 8) {
								for (index = 0; index < 4; ++index) {
									packet.deviceId[index] = outBuffer[offset++];
									localNonce[index] = packet.deviceId[index];
								}

								// With both nonces known, the challenge becomes nonzero, and every
								// later frame in this command uses the mixed key.
								xorNonces();
							} else {
								status = 4;
							}
							break;

						case 4:
							if (packet.subOpcode == 10) {
								for (index = 0; index < 6; ++index) {
									packet.nonce[index] = outBuffer[offset++];
								}

								// The six echoed bytes must equal the first six of password;
								// isBufferMatch also fails when the password's first four bytes
								// are all zero.
								if (!this.isBufferMatch(password, packet.nonce, 6)) {
									status = 7;
								}
							} else {
								status = 4;
							}
							break;

						case 5:
							if (packet.subOpcode != 4) {
								status = 4;
							}
							break;

						case 6:
							if (packet.subOpcode == 10) {
								for (index = 0; index < 6; ++index) {
									packet.nonce[index] = outBuffer[offset++];
								}
							} else {
								status = 4;
							}
							break;

						case 7:
							if (packet.subOpcode != 4) {
								status = 4;
							} else {
								// A four-byte acknowledgement that ends the command zeroes the
								// challenge, so the next exchange starts again from plain iv.
								clearBytes(challenge, 4);
							}
							break;

						case 8:
							if (packet.subOpcode != 4) {
								status = 4;
							}
							break;

						case 9:
							if (packet.subOpcode == 6) {
								for (index = 0; index < 2; ++index) {
									packet.battery[index] = outBuffer[offset++];
								}

								clearBytes(challenge, 4);
							} else {
								status = 4;
							}
							break;

						case 10: // SETBIT Response
							if (packet.subOpcode == 13) {
								for (index = 0; index < 6; ++index) {
									packet.nonce[index] = outBuffer[offset++];
								}

								// After the six echoed bytes come one messageType byte and two
								// reserved bytes, matching the layout that sendSetBitCommand
								// sends.
								packet.messageType = outBuffer[offset++];

								for (index = 0; index < 2; ++index) {
									packet.reserved[index] = outBuffer[offset++];
								}

								if (!this.isBufferMatch(password, packet.nonce, 6)) {
									status = 7;
								}
							} else {
								status = 4;
							}
							break;

						case 11:
							if (packet.subOpcode != 4) {
								status = 4;
							} else {
								clearBytes(challenge, 4);
							}
							break;

						case 12:
							if (packet.subOpcode == 10) {
								for (index = 0; index < 6; ++index) {
									packet.nonce[index] = outBuffer[offset++];
								}

								if (!this.isBufferMatch(password, packet.nonce, 6)) {
									status = 7;
								}
							} else {
								status = 4;
							}
							break;

						case 13:
							if (packet.subOpcode != 4) {
								status = 4;
							} else {
								clearBytes(challenge, 4);
							}
							break;

						case 14:
							if (packet.subOpcode == 10) {
								for (index = 0; index < 6; ++index) {
									packet.nonce[index] = outBuffer[offset++];
								}

								if (!this.isBufferMatch(password, packet.nonce, 6)) {
									status = 7;
								}
							} else {
								status = 4;
							}
							break;

						case 15:
							if (packet.subOpcode != 4) {
								status = 4;
							} else {
								clearBytes(challenge, 4);
							}
							break;

						case 20:
							if (packet.subOpcode == 10) {
								for (index = 0; index < 6; ++index) {
									packet.nonce[index] = outBuffer[offset++];
								}

								if (!this.isBufferMatch(password, packet.nonce, 6)) {
									status = 7;
								}
							} else {
								status = 4;
							}
							break;

						case 21:
							if (packet.subOpcode == 16) {
								// The high byte is shifted left 8 bits and the low byte added, and
								// then ten signature bytes follow; processReceived appends those
								// ten to logBuffer.
								packet.timestamp = outBuffer[offset++] << 8;
								packet.timestamp += outBuffer[offset++];

								for (index = 0; index < 10; ++index) {
									packet.signature[index] = outBuffer[offset++];
								}
							} else {
								status = 4;
							}
							break;

						case 22:
							if (packet.subOpcode != 4) {
								status = 4;
							}
							break;

						case 25:
							if (packet.subOpcode == 10) {
								for (index = 0; index < 6; ++index) {
									packet.nonce[index] = outBuffer[offset++];
								}

								if (!this.isBufferMatch(password, packet.nonce, 6)) {
									status = 7;
								}
							} else {
								status = 4;
							}
							break;

						case 26:
							if (packet.subOpcode == 16) {
								// Only statusCode and errorCode are taken from this reply;
								// processReceived then uses errorCode to decide whether the
								// command is finished.
								packet.statusCode = outBuffer[offset++];
								packet.errorCode = outBuffer[offset++];

								int inner;
								for (index = 0; index < 5; ++index) {
									for (inner = 0; inner < 2; ++inner) {

									}
								}

							} else {
								status = 4;
							}
							break;

						case 27:
							if (packet.subOpcode != 4) {
								status = 4;
							}
							break;

						case 28:
							if (packet.subOpcode == 10) {
								for (index = 0; index < 6; ++index) {
									packet.nonce[index] = outBuffer[offset++];
								}

								if (!this.isBufferMatch(password, packet.nonce, 6)) {
									status = 7;
								}
							} else {
								status = 4;
							}
							break;

						case 29:
							if (packet.subOpcode != 4) {
								status = 4;
							}
							break;

						case 30:
							if (packet.subOpcode == 10) {
								for (index = 0; index < 6; ++index) {
									packet.encryptedPayload[index] = outBuffer[offset++];
								}
							} else {
								status = 4;
							}
							break;

						case 31:
							if (packet.subOpcode != 4) {
								status = 4;
							} else {
								clearBytes(challenge, 4);
							}
							break;

						case 32:
							if (packet.subOpcode == 11) {
								for (index = 0; index < 6; ++index) {
									packet.nonce[index] = outBuffer[offset++];
								}

								packet.payloadType = outBuffer[offset++];

								if (!this.isBufferMatch(password, packet.nonce, 6)) {
									status = 7;
								}
							} else {
								status = 4;
							}
							break;

						case 33:
							if (packet.subOpcode != 4) {
								status = 4;
							} else {
								clearBytes(challenge, 4);
							}
							break;

						case 34:
							if (packet.subOpcode == 11) {
								for (index = 0; index < 6; ++index) {
									packet.nonce[index] = outBuffer[offset++];
								}

								packet.payloadType = outBuffer[offset++];

								if (!this.isBufferMatch(password, packet.nonce, 6)) {
									status = 7;
								}
							} else {
								status = 4;
							}
							break;

						case 35:
							if (packet.subOpcode != 4) {
								status = 4;
							} else {
								clearBytes(challenge, 4);
							}
							break;

						case 36:
							if (packet.subOpcode == 11) {
								for (index = 0; index < 6; ++index) {
									packet.nonce[index] = outBuffer[offset++];
								}

								packet.payloadType = outBuffer[offset++];

								if (!this.isBufferMatch(password, packet.nonce, 6)) {
									status = 7;
								}
							} else {
								status = 4;
							}
							break;

						case 37:
							if (packet.subOpcode != 4) {
								status = 4;
							} else {
								clearBytes(challenge, 4);
							}
							break;

						case 38:
							if (packet.subOpcode == 11) {
								for (index = 0; index < 6; ++index) {
									packet.nonce[index] = outBuffer[offset++];
								}

								packet.recordIndex = outBuffer[offset++];

								if (!this.isBufferMatch(password, packet.nonce, 6)) {
									status = 7;
								}
							} else {
								status = 4;
							}
							break;

						case 39:
							if (packet.subOpcode == 11) {
								packet.recordIndex = outBuffer[offset++];

								for (index = 0; index < 6; ++index) {
									packet.encryptedPayload[index] = outBuffer[offset++];
								}

								clearBytes(challenge, 4);
							} else {
								status = 4;
							}
							break;

						case 40:
							if (packet.subOpcode == 16) {
								for (index = 0; index < 6; ++index) {
									packet.peerAddress[index] = outBuffer[offset++];
								}

								for (index = 0; index < 6; ++index) {
									packet.encryptedPayload[index] = outBuffer[offset++];
								}

								if (!this.isBufferMatch(password, packet.nonce, 6)) {
									status = 7;
								}
							} else {
								status = 4;
							}
							break;

						case 41:
							if (packet.subOpcode != 4) {
								status = 4;
							} else {
								clearBytes(challenge, 4);
							}
							break;

						case 42:
							if (packet.subOpcode != 4) {
								status = 4;
							}
							break;

						case 43:
							if (packet.subOpcode == 11) {
								// lockCount is the total number of replies expected;
								// processReceived compares its own reply count against it.
								packet.lockCount = outBuffer[offset++];

								for (index = 0; index < 6; ++index) {
									packet.peerAddress[index] = outBuffer[offset++];
								}
							} else {
								status = 4;
							}
							break;

						case 44:
							if (packet.subOpcode != 4) {
								status = 4;
							}
							break;

						case 45:
							if (packet.subOpcode == 10) {
								for (index = 0; index < 6; ++index) {
									packet.nonce[index] = outBuffer[offset++];
								}

								if (!this.isBufferMatch(password, packet.nonce, 6)) {
									status = 7;
								}
							} else {
								status = 4;
							}
							break;

						case 46:
							if (packet.subOpcode == 12) {
								// recordIndex and recordCount let processReceived spot the last
								// fob code reply, the one where recordIndex + 1 equals
								// recordCount.
								packet.recordIndex = outBuffer[offset++];
								packet.recordCount = outBuffer[offset++];

								for (index = 0; index < 6; ++index) {
									packet.encryptedPayload[index] = outBuffer[offset++];
								}
							} else {
								status = 4;
							}
							break;

						case 47:
							if (packet.subOpcode != 4) {
								status = 4;
							}
							break;

						case 48:
							if (packet.subOpcode == 10) {
								for (index = 0; index < 6; ++index) {
									packet.peerAddress[index] = outBuffer[offset++];
								}
							} else {
								status = 4;
							}
							break;

						case 49:
							if (packet.subOpcode != 4) {
								status = 4;
							} else {
								clearBytes(challenge, 4);
							}
							break;

						case 75:
							if (packet.subOpcode == 16) {
								for (index = 0; index < 6; ++index) {
									// Six authKey bytes and six sessionKey bytes, the same layout
									// sendFlagsCommand sends.
									packet.authKey[index] = outBuffer[offset++];
								}

								for (index = 0; index < 6; ++index) {
									packet.sessionKey[index] = outBuffer[offset++];
								}
							} else {
								status = 4;
							}
							break;

						case 76:
							if (packet.subOpcode != 4) {
								status = 4;
							} else {
								clearBytes(challenge, 4);
							}
							break;

						default:
							// An unknown opcode also drops the challenge, so a failed exchange
							// leaves no key offset behind.
							clearBytes(challenge, 4);
							status = 5;
					}
				}
			}
		}

		// A parsed reply is never resent; only a frame built afterwards by a send method makes
		// outLength positive again.
		outLength = 0;
		return status;
	}

	// Decrypts outBuffer with a key built from iv plus the current challenge
	private void buildKeyStream() {
		byte[] bytes = new byte[16];
		copyBytes(bytes, iv, 16);
		// Each addition wraps at 8 bits; encryptOutgoing derives its key the same way. For
		// example, with this iv and a challenge of 1, 2, 3, 4, key bytes 5 to 8 become 6, 8, 10,
		// 12.
		for (int index = 0; index < 4; index++) {
			bytes[index + 5] += challenge[index];
		}
		AesCipher.crypt(outBuffer, bytes, (byte)1);
	}

	public LockController(String address, String name) {
		this.packet = new LockPacket();
		// Default seven-byte password; frames and nonce checks use only its first six bytes.
		this.password = new byte[] { 0, 1, 2, 3, 4, 5, 6 };
		this.iv = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,  12, 13, 14, 15 };
		this.localNonce = new byte[4];
		this.remoteNonce = new byte[4];
		this.challenge = new byte[4];
		this.command = 0;
		this.outLength = 0;
		this.stepCount = 0;
		this.dataCount = 0;
		this.counter = 0;
		this.logBuffer = new byte[100];

		this.newPassword = new byte[] { 0, 1, 2, 3, 4, 5, 6 };
		this.newFobKey = new byte[] { 0, 1, 2, 3, 4, 5, 6 };
		this.newLockKey = new byte[] { 0, 1, 2, 3, 4, 5, 6 };

		// 20 bytes hold the largest accepted reply (17) and the largest built frame (16).
		this.outBuffer = new byte[20];
		this.key = new byte[20];

		this.busy = false;

		this.address = address;
		this.displayName = name;
		packets = new ArrayList<SessionKeys>();
		index = 0;
	}

	/**
	 * Same defaults as the other constructor, but the password is then parsed from the passcode
	 * hex, and useFob is true for any nonzero useFobInt.
	 */
	public LockController(String address, String name, Integer useFobInt, Integer lockType, String passcode, boolean isNewLock) {
		this.packet = new LockPacket();
		this.password = new byte[] { 0, 1, 2, 3, 4, 5, 6 };
		this.iv = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,  12, 13, 14, 15 };
		this.localNonce = new byte[4];
		this.remoteNonce = new byte[4];
		this.challenge = new byte[4];
		this.command = 0;
		this.outLength = 0;
		this.stepCount = 0;
		this.dataCount = 0;
		this.counter = 0;
		this.logBuffer = new byte[100];

		this.newPassword = new byte[] { 0, 1, 2, 3, 4, 5, 6 };
		this.newFobKey = new byte[] { 0, 1, 2, 3, 4, 5, 6 };
		this.newLockKey = new byte[] { 0, 1, 2, 3, 4, 5, 6 };

		this.outBuffer = new byte[20];
		this.key = new byte[20];

		this.busy = false;

		this.address = address;
		this.displayName = name;
		this.useFob = useFobInt != 0;
		this.lockType = lockType;
		this.passwordHex = passcode;
		// Replaces the default password; frames copy six bytes from it, so the hex needs at least
		// twelve digits.
		this.password = ByteUtils.hexToBytes(passwordHex);
		this.isNewLock = isNewLock;
		packets = new ArrayList<SessionKeys>();
	}

	public void setCode(Integer code) {
		this.code = code;
	}

	/**
	 * Shorter arrays are ignored and key is left unchanged; longer ones contribute only their
	 * first 20 bytes.
	 */
	public void setKey(byte[] keyInts) {
		if (keyInts.length >= 20) {
			System.arraycopy(keyInts, 0, this.key, 0, 20);
		}
	}

	/**
	 * Returns an empty string when key is null, for example after deserialization, because key is
	 * transient.
	 */
	public String getKeyHex() {
		String keyString = "";

		if (this.key != null) {
			keyString = ByteUtils.bytesToHex(this.key);
		}

		return keyString;
	}

	/**
	 * Returns false without comparing when a's first four bytes are all zero; otherwise it
	 * compares the first length bytes, so a needs at least max(4, length) bytes.
	 */
	private Boolean isBufferMatch(byte[] a, byte[] b, int length) {

		if (a[0] != 0 || a[1] != 0 || a[2] != 0 || a[3] != 0) {
			for (int i = 0; i < length; i++) {
				if (a[i] != b[i]) {
					return false;
				}
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Copies the whole array from index 0; sendCommand40 reads the first six bytes.
	 */
	public void setFobCode(byte[] keyInts) {
		System.arraycopy(keyInts, 0, this.packet.encryptedPayload, 0, keyInts.length);
	}

	/**
	 * Read as six bytes by sendCommand40 and sendKeyData.
	 */
	public void setLockMac(byte[] keyInts) {
		System.arraycopy(keyInts, 0, this.packet.peerAddress, 0, keyInts.length);
	}

	/**
	 * Replies of any other length are dropped without touching state; 7-byte replies are handled
	 * unencrypted as status frames, and 16 or 17 bytes go through decryption and parsing.
	 */
	public void onDataReceived(byte[] response) {
		if (response.length == 7 || response.length == 16 || response.length == 17) {
			copyBytes(outBuffer, response, response.length);
			outLength = (byte)response.length;
			processReceived();
			byte bytes[] = null;

			// Positive only when processReceived built a next frame; a reply that ends or fails a
			// command sends nothing.
			if (outLength > 0) {
				bytes = new byte[outLength];
				ByteUtils.copyBytes(bytes, outBuffer, outLength);
				packets.clear();
				SessionKeys queue = new SessionKeys();
				queue.legacyPayload = bytes;
				packets.add(queue);

				try {
					service.sendNextPacket(this);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Setting stepCount to zero makes processReceived send the connect frame first, whatever the
	 * command; the command itself is sent after the lock answers that frame.
	 */
	public void beginCommand(byte command) {
		byte[] bytes = null;
		this.command = command;
		this.stepCount = 0;
		processReceived();

		if (outLength > 0) {
			bytes = new byte[outLength];
			ByteUtils.copyBytes(bytes, outBuffer, outLength);
			packets.clear();
			SessionKeys queue = new SessionKeys();
			queue.legacyPayload = bytes;
			packets.add(queue);

			try {
				service.sendNextPacket(this);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void processReceived() {
		// Post-increment: the first call after beginCommand sees 0, and every later call falls
		// through to the reply branches.
		if ((this.stepCount++ == 0) && (this.command != 0)) {
			sendConnectCommand();
		} else if (outLength == 7) {
			// Three 85 bytes mark an unlock status, and the fourth byte is kept in lastStatus.
			if ((outBuffer[0] == 85) && (outBuffer[1] == 85) && (outBuffer[2] == 85)) {
				lastStatus = outBuffer[3];
				unlocked = true;
			} else if ((outBuffer[0] == -1) && (outBuffer[1] == -1) && (outBuffer[2] == -1) &&
					(outBuffer[3] == -1) && (outBuffer[4] == -1) && (outBuffer[5] == -1)) {
				byte[] defaultPassword = { 0, 1, 2, 3, 4, 5 };
				for (int i = 0; i < 6; i++) {
					defaultPassword[i] = this.password[i];
				}
			}
			// Any 7-byte frame ends the command and resets the exchange state.
			this.command = 0;
			this.outLength = 0;
			clearBytes(challenge, 4);
			this.stepCount = 0;
			this.packet.opcode = -1;
		} else {
			byte status = 	parseResponse();
			// On a parse failure the command and challenge are dropped, and opcode -1 keeps every
			// result branch below from matching; listener is not called.
			if (status > 0) {
				command = 0;
				clearBytes(challenge, 4);
				packet.opcode = -1;
			}

			// These opcodes are acknowledgements that end a command; listener gets success and the
			// command name.
			if ((packet.opcode == 7) || (packet.opcode == 76) || (packet.opcode == 9) || (packet.opcode == 11) ||  (packet.opcode == 13) || (packet.opcode == 29) || (packet.opcode == 15) || (packet.opcode == 33) || (packet.opcode == 35) || (packet.opcode == 37) || (packet.opcode == 41) || (packet.opcode == 49) || (packet.opcode == 31) || (packet.opcode == 39)) {
				command = 0;
				clearBytes(challenge, 4);

				switch (packet.opcode) {
					case 7:
						this.listener.onCommandResult(this, true, "UNLOCK");
						break;

					case 11:
						this.listener.onCommandResult(this, true, "SETQUICKCODE");
						break;

					case 13:
						this.listener.onCommandResult(this, true, "RESETLOCK");
						break;

					case 15:
						this.listener.onCommandResult(this, true, "FIRMWAREUPDATE");
						break;

					case 29:
						this.listener.onCommandResult(this, true, "TESTMODE");
						break;

					case 31:
						this.listener.onCommandResult(this, true, "FOBUNLOCK");
						break;

					case 33:
						this.listener.onCommandResult(this, true, "ENABLEFOBS");
						break;

					case 35:
						this.listener.onCommandResult(this, true, "ENABLEONETIMEQC");
						break;

					case 37:
						this.listener.onCommandResult(this, true, "ENABLEQUICKCLICK");
						break;

					case 39:
						this.listener.onCommandResult(this, true, "REMOVEFOBCODE");
						break;

					case 41:
						this.listener.onCommandResult(this, true, "SETFOBCODE");
						break;

					case 49:
						this.listener.onCommandResult(this, true, "REMOVELOCKFROMFOB");
						break;

					case 76:
						this.listener.onCommandResult(this, true, "REKEYCONTINUE");
						break;
				}
			}

			if (packet.opcode == 9) {
				this.listener.onCommandResult(this, true, "GETBATTERY");
			}

			// Get Log
			if (packet.opcode == 21) {
				// Appends ten bytes at dataCount; the tenth reply fills indexes 90 to 99 and
				// raises dataCount to 100, which ends the read.
				for (int i = 0; i < 10; i++) {
					logBuffer[dataCount + i] = packet.signature[i];
				}

				dataCount += 10;

				if (dataCount >= 100) {
					dataCount = 0;
					outLength = 0;
					command = 0;
					clearBytes(challenge, 4);

					this.listener.onCommandResult(this, true, "GETLOGS");
				}
			}

			if(packet.opcode == 26) {
				// An errorCode of zero or less ends the command and reports it; a positive one
				// leaves command set, so the switch below can continue with command 27.
				if(packet.errorCode <= 0) {
					for(int i = 0; i < packet.statusCode; ++i) {

					}

					command = 0;
					clearBytes(challenge, 4);
					this.listener.onCommandResult(this, true, "GETONETIMEQC");
				} else {
					for(int i = 0; i < packet.statusCode; ++i) {

					}
				}
			}

			//GET_FOB_CODES
			if (packet.opcode == 46) {
				// Each reply adds a Position/Code entry to AppController.pendingEntries; the read
				// ends when recordIndex + 1 equals recordCount, for example index 4 of 5.
				byte[] fobCode = new byte[6];
				System.arraycopy(packet.encryptedPayload, 0, fobCode, 0, 6);

				ArrayMap<String, Object> fobKeyData = new ArrayMap<>();
				fobKeyData.put("Position", packet.recordIndex);
				fobKeyData.put("Code", ByteUtils.bytesToHex(fobCode));
				AppController.pendingEntries.add(fobKeyData);

				if (packet.recordIndex + 1 == packet.recordCount) {
					command = 0;
					clearBytes(challenge, 4);
					this.listener.onCommandResult(this, true, "GETFOBCODES");

				}
			}

			// GET_LOCKS_FROM_FOB
			if (packet.opcode == 43) {

				for (int z = 0;z < 6;z++) {

				}

				// Counts opcode 43 replies and finishes once lockCount of them have arrived; case
				// 42 reset the counter when the read began.
				dataCount++;

				if (dataCount >= packet.lockCount) {
					command = 0;
					clearBytes(challenge, 4);

					this.listener.onCommandResult(this, true, "GETLOCKSFROMFOB");
				}
			}

			// REMOVE_FROM_FOB
			if (packet.opcode == 39) {
				this.listener.onCommandResult(this, true, "REMOVEFOBCODE");
			}

			// The next frame depends on the command in progress, not on the reply opcode. For
			// example, with beginCommand(4) the connect frame goes out; its reply leads to
			// sendKeyedRequest with command set to 75, the next reply to sendFlagsCommand, and the
			// opcode 76 ack to REKEYCONTINUE and command 0.
			switch (command) {
				case 4:
					sendKeyedRequest();
					command = 75;
					break;

				case 6:
					sendVerifyCommand();
					break;

				case 8:
					sendCommand8();
					break;

				case 10:
					sendSetBitCommand();
					break;

				case 12:
					sendCommand12();
					break;

				case 14:
					sendCommand14();
					break;

				case 20:
					// Command 20 then switches to 22, so each opcode 21 log reply is answered with
					// sendCommand22 until logBuffer is full.
					this.dataCount = 0;
					sendCommand20();
					this.command = 22;
					break;

				case 22:
					sendCommand22();
					break;

				case 25:
					sendCommand25();
					this.command = 27;
					break;

				case 27:
					sendCommand27();
					break;

				case 28:
					sendCommand28();
					break;

				case 32:
					sendCommand32();
					break;

				case 34:
					sendCommand34();
					break;

				case 36:
					sendCommand36();
					break;

				case 38:
					sendCommand38();
					break;

				case 40:
					sendCommand40();
					break;

				case 42:
					counter = 0;
					this.dataCount = 0;
					sendPacketRequest();
					command = 44;
					break;

				case 44:
					sendCommandReply();
					break;

				case 45:
					sendPasswordCommand();
					this.command = 47;
					break;

				case 47:
					sendHandshake();
					break;

				case 48:
					sendKeyData();
					break;

				case 75:
					sendFlagsCommand();
					this.command = 75;
					break;

				default:
					break;
			}

			// Once the command is idle, the step counter restarts for the next beginCommand.
			if (command == 0) {
				stepCount = 0;
			}

		}
	}

	/**
	 * Fourth byte of the last 7-byte unlock status frame.
	 */
	private byte lastStatus;

	// command 1, sent with a cleared challenge
	private void sendConnectCommand() {
		// Cleared so this frame and its reply both use plain iv; encryptOutgoing also skips the
		// challenge for opcode 1. The frame is eight bytes: marker, 8, 1, four zero bytes and the
		// checksum.
		clearBytes(challenge, 4);
		outBuffer[0] = 126;
		outBuffer[1] = 8;
		outBuffer[2] = 1;

		for (int index = 0; index < 4; ++index) {
			outBuffer[3 + index] = 0;
		}

		outBuffer[3 + 4] = checksum((byte)(3 + 4 + 1));
		outLength = (byte)(3 + 4 + 1);
		encryptOutgoing();
	}

	// command 4
	private void sendKeyedRequest() {
		outBuffer[0] = 126;
		outBuffer[1] = 10;
		outBuffer[2] = 4;

		for (int index = 0; index < 6; ++index) {
			// The first six password bytes go into the frame, and the lock's reply must echo them
			// back.
			outBuffer[3 + index] = password[index];
		}

		outBuffer[3 + 6] = checksum((byte)(3 + 6 + 1));
		outLength = (byte)(3 + 6 + 1);
		encryptOutgoing();
	}

	// command 6
	private void sendVerifyCommand() {
		outBuffer[0] = 126;
		outBuffer[1] = 10;
		outBuffer[2] = 6;

		for (int index = 0; index < 6; ++index) {
			outBuffer[3 + index] = password[index];
		}

		outBuffer[3 + 6] = checksum((byte)(3 + 6 + 1));
		outLength = (byte)(3 + 6 + 1);
		encryptOutgoing();
	}

	// command 8
	private void sendCommand8() {
		outBuffer[0] = 126;
		outBuffer[1] = 4;
		outBuffer[2] = 8;
		outBuffer[3] = checksum((byte)(3 + 1));
		outLength = (byte)(3 + 1);
		encryptOutgoing();
	}

	// command 10 SET BIT
	private void sendSetBitCommand() {
		outBuffer[0] = 126;
		outBuffer[1] = 13;
		outBuffer[2] = 10;
		int offset = 3;
		// messageType and reserved come from setLockBits, which must run first.
		byte[] idx = password;
		int i = 0;

		for (byte len = 6; i < len; ++i) {
			outBuffer[offset++] = idx[i];
		}

		outBuffer[offset++] = packet.messageType;
		outBuffer[offset++] = packet.reserved[0];
		outBuffer[offset++] = packet.reserved[1];
		// Java evaluates the index before the right-hand side: the checksum goes to index 12 while
		// offset is already 13, so it sums indexes 0 to 11 and outLength matches the length byte
		// of 13.
		outBuffer[offset++] = checksum((byte)offset);
		outLength = (byte)offset;
		encryptOutgoing();
	}

	// COMMAND 12
	private void sendCommand12() {
		outBuffer[0] = 126;
		outBuffer[1] = 10;
		outBuffer[2] = 12;

		for (int index = 0; index < 6; ++index) {
			outBuffer[3 + index] = password[index];
		}

		outBuffer[3 + 6] = checksum((byte)(3 + 6 + 1));
		outLength = (byte)(3 + 6 + 1);
		encryptOutgoing();
	}

	// COMMAND 14
	private void sendCommand14() {
		outBuffer[0] = 126;
		outBuffer[1] = 10;
		outBuffer[2] = 14;

		for (int index = 0; index < 6; ++index) {
			outBuffer[3 + index] = password[index];
		}

		outBuffer[3 + 6] = checksum((byte)(3 + 6 + 1));
		outLength = (byte)(3 + 6 + 1);
		encryptOutgoing();
	}

	// COMMAND 20
	private void sendCommand20() {
		outBuffer[0] = 126;
		outBuffer[1] = 10;
		outBuffer[2] = 20;

		for (int index = 0; index < 6; ++index) {
			outBuffer[3 + index] = password[index];
		}

		outBuffer[3 + 6] = checksum((byte)(3 + 6 + 1));
		outLength = (byte)(3 + 6 + 1);
		encryptOutgoing();
	}

	// COMMAND 22
	private void sendCommand22() {
		outBuffer[0] = 126;
		outBuffer[1] = 4;
		outBuffer[2] = 22;

		outBuffer[3] = checksum((byte)(3 + 1));
		outLength = (byte)(3 + 1);
		encryptOutgoing();
	}

	// COMMAND 25
	private void sendCommand25() {
		outBuffer[0] = 126;
		outBuffer[1] = 10;
		outBuffer[2] = 25;

		for (int index = 0; index < 6; ++index) {
			outBuffer[3 + index] = password[index];
		}

		outBuffer[3 + 6] = checksum((byte)(3 + 6 + 1));
		outLength = (byte)(3 + 6 + 1);
		encryptOutgoing();
	}

	// COMMAND 27
	private void sendCommand27() {
		outBuffer[0] = 126;
		outBuffer[1] = 4;
		outBuffer[2] = 27;
		outBuffer[3] = checksum((byte)(3 + 1));
		outLength = (byte)(3 + 1);
		encryptOutgoing();
	}

	// COMMAND 28
	private void sendCommand28() {
		outBuffer[0] = 126;
		outBuffer[1] = 10;
		outBuffer[2] = 28;

		for (int index = 0; index < 6; ++index) {
			outBuffer[3 + index] = password[index];
		}

		outBuffer[3 + 6] = checksum((byte)(3 + 6 + 1));
		outLength = (byte)(3 + 6 + 1);
		encryptOutgoing();
	}

	// COMMAND 32
	private void sendCommand32() {
		outBuffer[0] = 126;
		outBuffer[1] = 11;
		outBuffer[2] = 32;

		for (int index = 0; index < 6; ++index) {
			outBuffer[3 + index] = password[index];
		}

		// payloadType is set through setSequence, which must be called before the command begins.
		outBuffer[3 + 6] = packet.payloadType;
		outBuffer[3 + 6 + 1] = checksum((byte)(3 + 6 + 1 + 1));
		outLength = (byte)(3 + 6 + 1 + 1);
		encryptOutgoing();
	}

	// COMMAND 34
	private void sendCommand34() {

		outBuffer[0] = 126;
		outBuffer[1] = 11;
		outBuffer[2] = 34;

		for (int index = 0; index < 6; ++index) {
			outBuffer[3 + index] = password[index];
		}

		outBuffer[3 + 6] = packet.payloadType;
		outBuffer[3 + 6 + 1] = checksum((byte)(3 + 6 + 1 + 1));
		outLength = (byte)(3 + 6 + 1 + 1);
		encryptOutgoing();
	}


	// COMMAND 36
	private void sendCommand36() {
		outBuffer[0] = 126;
		outBuffer[1] = 11;
		outBuffer[2] = 36;

		for (int index = 0; index < 6; ++index) {
			outBuffer[3 + index] = password[index];
		}

		outBuffer[3 + 6] = packet.payloadType;
		outBuffer[3 + 6 + 1] = checksum((byte)(3 + 6 + 1 + 1));
		outLength = (byte)(3 + 6 + 1 + 1);
		encryptOutgoing();
	}

	// COMMAND 38
	private void sendCommand38() {
		outBuffer[0] = 126;
		outBuffer[1] = 11;
		outBuffer[2] = 38;

		for (int index = 0; index < 6; ++index) {
			outBuffer[3 + index] = password[index];
		}

		// Payload
		outBuffer[3 + 6] = packet.recordIndex;
		outBuffer[3 + 6 + 1] = checksum((byte)(3 + 6 + 1 + 1));
		outLength = (byte)(3 + 6 + 1 + 1);
		encryptOutgoing();
	}

	// COMMAND 40
	private void sendCommand40() {

		outBuffer[0] = 126;
		outBuffer[1] = 16;
		outBuffer[2] = 40;

		for (int index = 0; index < 6; index++) {
			// peerAddress and encryptedPayload come from setLockMac and setFobCode, or from
			// earlier replies.
			outBuffer[3 + index] = packet.peerAddress[index];
		}

		for (int index = 0; index < 6; index++) {
			outBuffer[3 + 6 + index] = packet.encryptedPayload[index];
		}

		// The order does not matter here, because checksum uses its own argument rather than
		// outLength.
		outLength = (byte)(3 + 6 + 6 + 1);
		outBuffer[3 + 6 + 6] = (checksum((byte)(3 + 6 + 6 + 1)));
		encryptOutgoing();
	}

	// COMMAND 42
	private void sendPacketRequest() {
		outBuffer[0] = 126;
		outBuffer[1] = 4;
		outBuffer[2] = 42;
		outBuffer[3] = checksum((byte)(3 + 1));
		outLength = (byte)(3 + 1);
		encryptOutgoing();
	}

	// COMMAND 44
	private void sendCommandReply() {
		outBuffer[0] = 126;
		outBuffer[1] = 4;
		outBuffer[2] = 44;
		outBuffer[3] = checksum((byte)(3 + 1));
		outLength = (byte)(3 + 1);
		encryptOutgoing();
	}

	// password command 45
	private void sendPasswordCommand() {
		outBuffer[0] = 126;
		outBuffer[1] = 10;
		outBuffer[2] = 45;

		for (int index = 0; index < 6; ++index) {
			outBuffer[3 + index] = password[index];
		}

		outBuffer[3 + 6] = checksum((byte)(3 + 6 + 1));
		outLength = (byte)(3 + 6 + 1);
		encryptOutgoing();
	}

	// COMMAND 48
	private void sendKeyData() {
		outBuffer[0] = 126;
		outBuffer[1] = 10;
		outBuffer[2] = 48;

		for (int index = 0; index < 6; ++index) {
			outBuffer[3 + index] = packet.peerAddress[index];
		}

		outBuffer[3 + 6] = checksum((byte)(3 + 6 + 1));
		outLength = (byte)(3 + 6 + 1);
		encryptOutgoing();
	}

	// COMMAND 47
	private void sendHandshake() {
		outBuffer[0] = 126;
		outBuffer[1] = 4;
		outBuffer[2] = 47;
		outBuffer[3] = checksum((byte)(3 + 1));
		outLength = (byte)(3 + 1);
		encryptOutgoing();
	}

	// COMMAND 75
	private void sendFlagsCommand() {
		outBuffer[0] = 126;
		outBuffer[1] = 16;
		outBuffer[2] = 75;

		for (int index = 0; index < 6; index++) {
			// After sendReset these arrays are newLockKey and newFobKey.
			outBuffer[3 + index] = packet.authKey[index];
		}

		for (int index = 0; index < 6; index++) {
			outBuffer[3 + 6 + index] = packet.sessionKey[index];
		}
		outLength = (byte)(3 + 6 + 6 + 1);
		outBuffer[3 + 6 + 6] = checksum((byte)(3 + 6 + 6 + 1));
		encryptOutgoing();
	}

	public void encryptOutgoing() {
		// Only frames of at most 16 bytes are encrypted; no frame built in this class is larger,
		// so the else branch is the one taken.
		if ((outLength > 16) || (outBuffer[1] > 16)) {
		} else {
			byte[] packet = new byte[16];
			byte keyType = outBuffer[2];
			int offset;
			// With outLength at most 16, the loop runs once and offset ends at 16, so outLength is
			// raised to a whole block; a 4-byte frame is queued as 16 bytes.
			for (offset = 0; offset < outLength; offset += 16) {
				copyBytes(packet, iv, 16);

				// Commands 1 and 2 are sent before the challenge exists
				if ((keyType != 1) && (keyType != 2)) {
					for (int index = 0; index < 4; index++) {
						packet[index + 5] += challenge[index];
					}
				}
				AesCipher.crypt(outBuffer, packet, (byte)0);
			}
			outLength = (byte)offset;
		}
	}

	public void sendAuthenticate() {
		byte[] data;

		// An empty or null sessionKeyHex sends nothing.
		if (sessionKeyHex == null || sessionKeyHex.equals("")) {

		} else {
			// The decoded data needs at least 20 bytes: a 4-byte salt followed by a 16-byte block.
			data = ByteUtils.hexToBytes(sessionKeyHex);

			byte[] salt = new byte[] {data[0], data[1], data[2], data[3]};
			byte[] tempSessionKey = new byte[20];

			for (int i = 0; i < salt.length; i++) {
				tempSessionKey[i] = salt[i];
			}

			byte[] tempByteKey = new byte[16];

			for (int i = 0; i < tempByteKey.length; i++) {
				tempByteKey[i] = data[4 + i];
			}

			long currentTime = System.currentTimeMillis() / 1000L;
			ByteBuffer userTime = ByteBuffer.allocate(Long.BYTES);
			userTime.putLong(currentTime);
			byte[] userTimeBytes = userTime.array();

			// Current time in seconds, little-endian, low four bytes
			tempByteKey[2] = userTimeBytes[7];
			tempByteKey[3] = userTimeBytes[6];
			tempByteKey[4] = userTimeBytes[5];
			tempByteKey[5] = userTimeBytes[4];

			// Each passcode byte is added to the matching key byte with 8-bit wrap, so key must be
			// set and be at least as long as the passcode; for example, 0xF0 + 0x20 gives 0x10.
			byte[] authKey = ByteUtils.hexToBytes(passcode);

			for (int passIndex = 0; passIndex < authKey.length; passIndex++) {
				authKey[passIndex] = (byte)(ByteUtils.toUnsigned(authKey[passIndex]) + ByteUtils.toUnsigned(key[passIndex]));
			}

			// Byte 15 of the block is the 8-bit sum of bytes 0 to 14, taken after the time bytes
			// are written.
			byte checksum = 0;

			for (int index = 0; index < 15; index++) {
				checksum += tempByteKey[index];
			}

			tempByteKey[15] = checksum;

			byte[] encryptedSession = encryptBlock(authKey, tempByteKey, key);

			// The result is the salt followed by the encrypted 16-byte block, which fills all 20
			// bytes; it goes out through the sessionKey field rather than legacyPayload.
			ByteUtils.copyRange(tempSessionKey, 4, encryptedSession, 0, 16);
			packets.clear();
			SessionKeys cmdPacket = new SessionKeys();
			cmdPacket.sessionKey = tempSessionKey;
			packets.add(cmdPacket);

			try {
				service.sendNextPacket(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void sendReset() {
		// The new arrays are assigned by reference; from here on, frames and echo checks use
		// newPassword, including the command 4 request that follows.
		password = newPassword;
		packet.authKey = newLockKey;
		packet.sessionKey = newFobKey;
		beginCommand((byte)4);
	}

	/**
	 * Each character must be a digit, or parseInt throws; bits are packed most significant first,
	 * with a 1 bit for every digit other than 1. For example, "101" gives count 2, mask 0x00 0x02
	 * and messageType 3.
	 */
	public void setLockBits(String bitsToSet) {
		byte[] mask;
		List<Integer> isTrue = new ArrayList<>();
		isTrue.clear();
		int count = 0;
		for (int i = 0; i < bitsToSet.length(); i++) {
			isTrue.add(Integer.parseInt(bitsToSet.substring(i, i + 1)));
		}


		for (int i = 0; i < isTrue.size(); i++) {
			if (!isTrue.get(i).toString().equals("1")) {
				count = (short) (count + 1);
			}

			if ((i + 1) < isTrue.size()) {
				count = (short) (count << 1);
			}
		}


		mask = new byte[2];
		mask[1] = (byte)((count) & 0xFF);
		mask[0] = (byte)((count >> 8) & 0xFF);

		packet.reserved = mask;
		packet.messageType = (byte)(isTrue.size());
		//send command 10
		beginCommand((byte)10);
	}

	/**
	 * Sent as the payload byte of commands 32, 34 and 36.
	 */
	public void setSequence(int sequenceType) {
		packet.payloadType = (byte)sequenceType;
	}

	// The server sent no unlock commands: drop the queue, tell the screens and let the lock go
	public void handleUnlockFailure() {
		packets.clear();
		LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent("NO_UNLOCK"));
		// Runs after the broadcast so that screens hear of the failure before the connection
		// drops.
		service.disconnectGatt(this);
	}

	/**
	 * In this class it is called only with success true and a command name; failed exchanges are
	 * not reported through it.
	 */
	public interface CommandCallback {
		void onCommandResult(LockController lockController, Boolean success, String message);
	}
}
